/*
 * Links a nested problem object with the text that names its relation.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RadarRelatedProblem(@JsonProperty RadarProblem problem, @JsonProperty String relationType) {


}
