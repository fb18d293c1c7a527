/*
 * Holds a user profile as Jackson reads it. The fields are package-private and filled by
 * reflection through @JsonProperty, so their names in Java may differ from the JSON only through
 * those annotations. Only the time zone is exposed by a getter.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class User {

    @JsonProperty("address")
    String address;

    @JsonProperty("city")
    String city;

    @JsonProperty("company")
    String company;

    @JsonProperty("country")
    String country;

    @JsonProperty("dateFormat")
    String dateFormat;

    @JsonProperty("email")
    String email;

    @JsonProperty("firstName")
    String firstName;

    @JsonProperty("id")
    int id;

    @JsonProperty("language")
    String language;

    /**
     * Dates are kept as raw strings; nothing here parses them, so the format is whatever the
     * server sends.
     */
    @JsonProperty("lastLoginDate")
    String lastLoginDate;

    @JsonProperty("lastName")
    String lastName;

    @JsonProperty("name")
    String name;

    @JsonProperty("phone")
    String phone;

    @JsonProperty("registryDate")
    String registryDate;

    @JsonProperty("skills")
    String skills;

    @JsonProperty("state")
    String state;

    /**
     * Mapped onto the EStatus enum, so Jackson's handling of unknown enum constants decides what
     * happens with a status value it does not recognise.
     */
    @JsonProperty("status")
    EStatus status;

    @JsonProperty("timeZone")
    String timeZone;

    @JsonProperty("title")
    String title;

    @JsonProperty("zip")
    String zip;

    /**
     * @return The time zone of the user. This string represents a ZoneId.
     */
    public String getTimeZone() {
        return timeZone;
    }
}
