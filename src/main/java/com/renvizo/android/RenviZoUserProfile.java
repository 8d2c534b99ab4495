/*
 * A plain mutable holder of user targeting values: setters store what they are given without any
 * check, and the getters return the values as stored.
 */
package com.renvizo.android;

/**
 * Targeting facts that an app gives for its user. An age or income of 0 or less, and a null
 * String, mean not given.
 */
public class RenviZoUserProfile
{
    /**
     * A field never set stays 0 or null, which the class comment reads as not given.
     */
    private int age;
    private int income;
    private String state;
    private String city;
    /**
     * Kept as free text; no date format is parsed or checked here.
     */
    private String dateOfBirth;
    private String gender;
    private String interests;
    private String keywords;
    private String postalCode;

    public int age() { return age; }
    public int income() { return income; }
    public String state() { return state; }
    public String city() { return city; }
    public String dateOfBirth() { return dateOfBirth; }
    public String gender() { return gender; }
    public String interests() { return interests; }
    public String keywords() { return keywords; }
    public String postalCode() { return postalCode; }

    /**
     * No validation: zero or a negative age is stored and read back unchanged, so it means the
     * same as never calling this.
     */
    public void setAge(int age) { this.age = age; }
    public void setIncome(int income) { this.income = income; }
    public void setState(String state) { this.state = state; }
    public void setCity(String city) { this.city = city; }
    public void setDateOfBirth(String dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public void setGender(String gender) { this.gender = gender; }
    public void setInterests(String interests) { this.interests = interests; }
    public void setKeywords(String keywords) { this.keywords = keywords; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
}
