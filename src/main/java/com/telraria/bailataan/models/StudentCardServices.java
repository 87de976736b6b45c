/*
 * Holds three service flags and turns them into display data: image resource ids for the services
 * that are set and a localized disclaimer naming those that are not. Each flag is parceled as one
 * byte in a fixed order.
 */
package com.telraria.bailataan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.telraria.bailataan.R;
import com.telraria.bailataan.utilities.OriginLocalization;

import java.util.ArrayList;
import java.util.List;

public class StudentCardServices implements Parcelable {
    public final boolean kela;
    public final boolean vr;
    public final boolean matkahuolto;

    /**
     * True when at least one flag is false, which is when getDisclaimer has names to list.
     */
    public boolean getHasDisclaimer() {
        return (!kela || !vr || !matkahuolto);
    }

    /**
     * Example: kela true, vr and matkahuolto false gives the disclaimer text, a space, then the vr
     * and matkahuolto names joined by ", ". With all three true the result ends in a lone space.
     */
    public String getDisclaimer(String language) {
        List<String> services = new ArrayList<>();
        if (!kela) {
            services.add(OriginLocalization.get(R.string.studentCardDisclaimerKela, language));
        }
        if (!vr) {
            services.add(OriginLocalization.get(R.string.studentCardDisclaimerVr, language));
        }
        if (!matkahuolto) {
            services.add(OriginLocalization.get(R.string.studentCardDisclaimerMatkahuolto, language));
        }
        return OriginLocalization.get(R.string.studentCardDisclaimer, language) + " " + String.join(", ", services);
    }

    public boolean getHasServices() {
        return kela || vr || matkahuolto;
    }

    /**
     * Ids come in the fixed order kela, vr, matkahuolto, skipping false flags.
     */
    public List<Integer> getServices() {
        List<Integer> services = new ArrayList<>();
        if (kela) {
            services.add(R.mipmap.kela);
        }
        if (vr) {
            services.add(R.mipmap.vr);
        }
        if (matkahuolto) {
            services.add(R.mipmap.matkahuolto);
        }
        return services;
    }

    /**
     * Reads the bytes in the order writeToParcel writes them.
     */
    protected StudentCardServices(Parcel in) {
        kela = in.readByte() != 0;
        vr = in.readByte() != 0;
        matkahuolto = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (kela ? 1 : 0));
        dest.writeByte((byte) (vr ? 1 : 0));
        dest.writeByte((byte) (matkahuolto ? 1 : 0));
    }

    public static final Creator<StudentCardServices> CREATOR = new Creator<StudentCardServices>() {
        @Override
        public StudentCardServices createFromParcel(Parcel in) {
            return new StudentCardServices(in);
        }

        @Override
        public StudentCardServices[] newArray(int size) {
            return new StudentCardServices[size];
        }
    };
}
