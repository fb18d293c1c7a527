/*
 * Jackson-bound record that holds a component bundle group's numeric id and name.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RadarComponentBundleGroup(@JsonProperty long id, @JsonProperty String name) {

}
