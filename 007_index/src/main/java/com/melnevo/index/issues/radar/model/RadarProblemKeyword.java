/*
 * Jackson-bound wrapper that holds one keyword attached to a problem.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RadarProblemKeyword(@JsonProperty RadarKeyword keyword) {

}
