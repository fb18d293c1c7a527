/*
 * Jackson-bound user record whose only field, the email, may be null.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

public record RadarUser(@JsonProperty @Nullable String email) {

}
