/*
 * Pairs a student card with its StudentCardHash in one holder whose final fields the constructor
 * sets without null checks.
 */
package com.telraria.bailataan.models;

public class OfflineStudentCard {
    public final StudentCard studentCard;
    public final StudentCardHash studentCardHash;

    public OfflineStudentCard(StudentCard studentCard, StudentCardHash studentCardHash) {
        this.studentCard = studentCard;
        this.studentCardHash = studentCardHash;
    }
}
