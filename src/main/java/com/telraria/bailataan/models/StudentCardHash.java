package com.telraria.bailataan.models;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.utilities.Helpers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Stores a salted hash of a card's JSON from Helpers.sha512, together with a time after which the hash
 * no longer verifies.
 */
public class StudentCardHash {
    private static final JsonAdapter<StudentCardHash> mJsonAdapter = new Moshi.Builder()
            .add(Date.class, new Rfc3339DateJsonAdapter())
            .build()
            .adapter(StudentCardHash.class);

    public final String hash;
    public final Date dateValidUntil;

    public StudentCardHash(String jsonStudentCard) {
        hash = createHash(jsonStudentCard);
        dateValidUntil = createDateValidUntil();
    }

    /**
     * Returns true only if the stored hash equals the one recomputed for jsonStudentCard and the expiry is now
     * or later. A null hash or expiry read from JSON never matches.
     */
    public boolean isValid(String jsonStudentCard) {
        if (hash == null) {
            return false;
        }

        String expectedHash = createHash(jsonStudentCard);
        if (!hash.equals(expectedHash)) {
            return false;
        }

        return (dateValidUntil != null && dateValidUntil.getTime() >= System.currentTimeMillis());
    }

    public String createHash(String jsonStudentCard) {
        return Helpers.sha512((jsonStudentCard + "_SALT_PLACEHOLDER").getBytes());
    }

    // The hash stays valid for 48 hours from its creation
    public Date createDateValidUntil() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Example: a hash created at 10:00 on Monday expires at 10:00 on Wednesday.
        calendar.add(Calendar.HOUR, Constants.Application.Business.offlineStudentCardValidHours);
        return calendar.getTime();
    }

    public String toJson() {
        return mJsonAdapter.toJson(this);
    }

    public static StudentCardHash fromJson(String json) throws IOException {
        return mJsonAdapter.fromJson(json);
    }
}
