/*
 * Jackson-bound record that pairs a keyword's integer id with its name.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RadarKeyword(@JsonProperty int id, @JsonProperty String name) {

}
