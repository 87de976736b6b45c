/*
 * Pairs a student card with its hash record in an immutable holder. DialogService reads the hash's
 * dateValidUntil to tell how many hours the offline card remains usable.
 */
package com.telraria.bailataan;

import com.telraria.bailataan.models.StudentCard;
import com.telraria.bailataan.models.StudentCardHash;

public class OfflineStudentCard {
    public final StudentCard studentCard;
    public final StudentCardHash studentCardHash;

    public OfflineStudentCard(StudentCard studentCard, StudentCardHash studentCardHash) {
        this.studentCard = studentCard;
        this.studentCardHash = studentCardHash;
    }
}
