/*
 * Moshi adapter that stores StudentCardType as a number, writing BLUE as 2 and any other value as
 * 3.
 */
package com.telraria.bailataan.adapters;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;
import com.telraria.bailataan.configuration.Enumerations.StudentCardType;

public class StudentCardTypeAdapter {

    @ToJson
    int toJson(StudentCardType studentCardType) {
        return studentCardType == StudentCardType.BLUE ? 2 : 3;
    }

    @FromJson
    StudentCardType fromJson(int studentCardType) {
        // Any number other than 2, such as 3 or 0, reads back as GREEN.
        return studentCardType == 2 ? StudentCardType.BLUE : StudentCardType.GREEN;
    }
}
