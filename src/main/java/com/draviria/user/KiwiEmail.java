package com.draviria.user;

/**
 * One address of the signed-in user, from an entry of the user object's "emails" array.
 */
public class KiwiEmail {
    /**
     * Empty when the entry has no "email". Both flags default to false.
     */
    public String emailAddress;
    public boolean isPrimary;
    public boolean verified;
}
