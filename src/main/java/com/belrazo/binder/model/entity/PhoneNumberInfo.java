/*
 * Mutable holder for one dial-in entry: location, number and the default flag start as null, null
 * and false until their setters are called.
 */
package com.belrazo.binder.model.entity;

/**
 * A dial-in number of a meeting.
 */
public class PhoneNumberInfo {
    private boolean is_default;
    private String location;
    /**
     * Kept as text, so formatting such as a leading plus sign or leading zeros is kept.
     */
    private String number;

    public PhoneNumberInfo() {
    }

    public boolean isIs_default() {
        return is_default;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
