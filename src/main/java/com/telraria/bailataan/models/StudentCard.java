/*
 * Models a student card parsed from JSON and derives its display state and localized texts from
 * the fields. isValid checks disabled, then a positive error code, then expiry, and the text
 * getters follow the same priority. The image fields hold either raw data or, after saveImage or
 * saveSchoolImage, the path of a cache file that loadImage or loadSchoolImage read back into data.
 * The card is also passed between Android components as a Parcel, and the constructor and
 * writeToParcel must share one field order.
 */
package com.telraria.bailataan.models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;
import com.telraria.bailataan.R;
import com.telraria.bailataan.adapters.StudentCardTypeAdapter;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.configuration.Enumerations;
import com.telraria.bailataan.utilities.Helpers;
import com.telraria.bailataan.utilities.OriginLocalization;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;

public class StudentCard implements Parcelable {
    /**
     * One adapter serves every fromJson call; the Date entry parses validUntil and birthday from
     * RFC 3339 strings and the added adapter handles the type field.
     */
    private static final JsonAdapter<StudentCard> mJsonAdapter = new Moshi.Builder()
            .add(Date.class, new Rfc3339DateJsonAdapter())
            .add(new StudentCardTypeAdapter())
            .build()
            .adapter(StudentCard.class);

    public final String id;
    public final Enumerations.StudentCardType type;
    /**
     * Null means no error, and isValid and the text getters treat zero or a negative value the
     * same way.
     */
    public final Integer error;
    public final Date validUntil;
    public final String validUntilInstructions;
    public final boolean isDisabled;
    public final String firstName;
    public final String lastName;
    public final Date birthday;
    public final String school;
    public final StudentCardServices services;
    /**
     * Mutable, unlike the other fields, because the save and load methods swap between image data
     * and a cache file path.
     */
    public String imageData;
    public String schoolImageData;

    /**
     * validUntil must be non-null; a validUntil equal to the current millisecond is not yet
     * expired.
     */
    public boolean isExpired() {
        return (validUntil.getTime() < System.currentTimeMillis());
    }

    public boolean isValid() {
        if (isDisabled) {
            return false;
        }

        if (error != null && error > 0) {
            return false;
        }

        return !isExpired();
    }

    public int getHeaderColor() {
        // Any type other than BLUE, including null, gives the green variant; the three getters
        // below use the same rule.
        return (type == Enumerations.StudentCardType.BLUE ? R.color.studentCardBlue : R.color.studentCardGreen);
    }

    public int getMediaBackgroundImageResource() {
        return (type == Enumerations.StudentCardType.BLUE ? R.mipmap.student_card_background_blue : R.mipmap.student_card_background_green);
    }

    public int getMediaBackgroundColor() {
        return (type == Enumerations.StudentCardType.BLUE ? R.color.studentCardBlueLightest : R.color.studentCardGreenLightest);
    }

    public int getBackgroundColor() {
        return (type == Enumerations.StudentCardType.BLUE ? R.color.studentCardBlueLighter : R.color.studentCardGreenLighter);
    }

    public boolean getHasServices() {
        return (services != null);
    }

    public String getSchoolName(String language) {
        return OriginLocalization.getLocalizedContent(school, language);
    }

    public boolean getHasSchoolImage() {
        return (schoolImageData != null);
    }

    /**
     * Example of the priority: error 6 with a past validUntil gives the error-6 string, not the
     * expired one; error 3 gives the generic error string; a disabled card with no error and a
     * future date gives the invalid string.
     */
    public String getValidUntil(String language) {
        if (isValid()) {
            // The formatter is looked up by language, and requireNonNull throws
            // NullPointerException if that language has none.
            return Helpers.format(OriginLocalization.get(R.string.studentCardValidUntilValid, language), Objects.requireNonNull(Constants.Date.formatter.get(language)).invoke(validUntil));
        }

        if (error != null && error > 0) {
            switch (error) {
                case 1:
                    return OriginLocalization.get(R.string.studentCardValidUntilError1, language);
                case 6:
                    return OriginLocalization.get(R.string.studentCardValidUntilError6, language);
                case 41:
                    return OriginLocalization.get(R.string.studentCardValidUntilError41, language);
                default:
                    return OriginLocalization.get(R.string.studentCardValidUntilError, language);
            }
        }

        if (isExpired()) {
            return OriginLocalization.get(R.string.studentCardValidUntilExpired, language);
        }

        return OriginLocalization.get(R.string.studentCardValidUntilInvalid, language);
    }

    /**
     * An invalid card always reports instructions, since every invalid branch of
     * getValidUntilInstructions returns a fixed localized string; a valid card has them only if
     * validUntilInstructions is set.
     */
    public boolean getHasValidUntilInstructions() {
        if (isValid()) {
            return (validUntilInstructions != null);
        }

        return true;
    }

    /**
     * Mirrors getValidUntil branch for branch; for a valid card the stored instructions may be
     * null, so callers check getHasValidUntilInstructions first.
     */
    public String getValidUntilInstructions(String language) {
        if (isValid()) {
            return Helpers.format(OriginLocalization.getLocalizedContent(validUntilInstructions, language), Objects.requireNonNull(Constants.Date.formatter.get(language)).invoke(validUntil));
        }

        if (error != null && error > 0) {
            switch (error) {
                case 1:
                    return OriginLocalization.get(R.string.studentCardValidUntilErrorInstructions1, language);
                case 6:
                    return OriginLocalization.get(R.string.studentCardValidUntilErrorInstructions6, language);
                case 41:
                    return OriginLocalization.get(R.string.studentCardValidUntilErrorInstructions41, language);
                default:
                    return OriginLocalization.get(R.string.studentCardValidUntilErrorInstructions, language);
            }
        }

        if (isExpired()) {
            return OriginLocalization.get(R.string.studentCardValidUntilExpiredInstructions, language);
        }

        return OriginLocalization.get(R.string.studentCardValidUntilInvalidInstructions, language);
    }

    // Moves the image data into a cache file and keeps only its path (ending in ".tmp")
    public boolean saveImage(File cacheDir) {
        // File.createTempFile with a null suffix names files ending in ".tmp", so a value with
        // that ending counts as already saved and is not written again; imageData must be non-null
        // here.
        if (imageData.endsWith(".tmp")) {
            return false;
        }

        try {
            File f = File.createTempFile(Constants.Application.Business.offlineStudentCardImageCacheFilename, null, cacheDir);
            try (FileWriter writer = new FileWriter(f, false)) {
                writer.write(imageData);
            }
            // Assigned only after the write completes, so on any failure imageData keeps its data
            // and the method returns false.
            imageData = f.getAbsolutePath();
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public boolean saveSchoolImage(File cacheDir) {
        // The school image is optional, so null is skipped here, unlike in saveImage.
        if (schoolImageData == null) {
            return false;
        }

        if (schoolImageData.endsWith(".tmp")) {
            return false;
        }

        try {
            File f = File.createTempFile(Constants.Application.Business.offlineStudentCardSchoolImageCacheFilename, null, cacheDir);
            try (FileWriter writer = new FileWriter(f, false)) {
                writer.write(schoolImageData);
            }
            schoolImageData = f.getAbsolutePath();
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    // Reads the image data back from the cache file and deletes the file
    public boolean loadImage() {
        // Returns false and leaves imageData unchanged when it holds data rather than a path, when
        // the file is missing, or when reading fails.
        if (!imageData.endsWith(".tmp")) {
            return false;
        }

        File f = new File(imageData);
        if (!f.exists() || !f.isFile()) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        try {
            // FileReader decodes with the default charset, the same one the FileWriter in
            // saveImage encoded with.
            try (FileReader reader = new FileReader(f)) {
                char[] buffer = new char[1024];
                int charactersRead;
                while ((charactersRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, charactersRead);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        imageData = sb.toString();

        // The file is deleted only after a full read; a failed delete is logged but the load still
        // counts as successful.
        if (!f.delete()) {
            Helpers.log(Constants.Log.Tag.APPLICATION, "StudentCard.loadImage(): Could not delete the cache file");
        }

        return true;
    }

    public boolean loadSchoolImage() {
        if (schoolImageData == null) {
            return false;
        }

        if (!schoolImageData.endsWith(".tmp")) {
            return false;
        }

        File f = new File(schoolImageData);
        if (!f.exists() || !f.isFile()) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        try {
            try (FileReader reader = new FileReader(f)) {
                char[] buffer = new char[1024];
                int charactersRead;
                while ((charactersRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, charactersRead);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        schoolImageData = sb.toString();

        if (!f.delete()) {
            Helpers.log(Constants.Log.Tag.APPLICATION, "StudentCard.loadSchoolImage(): Could not delete the cache file");
        }

        return true;
    }

    /**
     * Moshi reports malformed JSON as an IOException.
     */
    public static StudentCard fromJson(String json) throws IOException {
        return mJsonAdapter.fromJson(json);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field.
     */
    protected StudentCard(Parcel in) {
        id = in.readString();
        // Card type is parceled as 2 for blue, anything else for green
        type = in.readInt() == 2 ? Enumerations.StudentCardType.BLUE : Enumerations.StudentCardType.GREEN;
        // A presence byte precedes each optional value: 0 means null, anything else means the
        // value follows.
        error = in.readByte() == 0 ? null : in.readInt();
        isDisabled = in.readByte() != 0;
        // Dates travel as epoch milliseconds, so validUntil and birthday must be non-null when
        // writing.
        validUntil = new Date(in.readLong());
        validUntilInstructions = in.readByte() == 0 ? null : in.readString();
        firstName = in.readString();
        lastName = in.readString();
        birthday = new Date(in.readLong());
        school = in.readString();
        // Above TIRAMISU the typed readParcelable overload is used, otherwise the untyped one; a
        // null services value reads back as null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            services = in.readParcelable(StudentCardServices.class.getClassLoader(), StudentCardServices.class);
        }
        else {
            services = in.readParcelable(StudentCardServices.class.getClassLoader());
        }
        // No presence byte here because writeString and readString carry null themselves. If
        // saveImage ran before parceling, only the cache path travels and loadImage restores the
        // data afterwards.
        imageData = in.readString();
        schoolImageData = in.readByte() != 0 ? in.readString() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Blue is written as 2 and every other type as 3; the reader maps anything but 2 to green.
        dest.writeInt(type == Enumerations.StudentCardType.BLUE ? 2 : 3);
        if (error == null) {
            dest.writeByte((byte) 0);
        }
        else {
            dest.writeByte((byte) 1);
            dest.writeInt(error);
        }
        dest.writeByte((byte) (isDisabled ? 1 : 0));
        dest.writeLong(validUntil.getTime());
        if (validUntilInstructions == null) {
            dest.writeByte((byte) 0);
        }
        else {
            dest.writeByte((byte) 1);
            dest.writeString(validUntilInstructions);
        }
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeLong(birthday.getTime());
        dest.writeString(school);
        dest.writeParcelable(services, flags);
        dest.writeString(imageData);
        if (schoolImageData == null) {
            dest.writeByte((byte) 0);
        }
        else {
            dest.writeByte((byte) 1);
            dest.writeString(schoolImageData);
        }
    }

    public static final Creator<StudentCard> CREATOR = new Creator<StudentCard>() {
        @Override
        public StudentCard createFromParcel(Parcel in) {
            return new StudentCard(in);
        }

        @Override
        public StudentCard[] newArray(int size) {
            return new StudentCard[size];
        }
    };
}
