/*
 * Holds an optional gender code and year of birth with no checks: setters store values as given,
 * and an unset year stays 0.
 */
package com.zalteza.zapr.basesdk.model;

/**
 * Optional user details an app may give for ad targeting.
 */
public class UserInfo {

    private String gender;
    private int yob;

    public String getGender() {
        return gender;
    }

    /**
     * @param gender "M", "F" or "O"
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return the year of birth, 0 when not given
     */
    public int getYob() {
        return yob;
    }

    public void setYob(int yob) {
        this.yob = yob;
    }
}
