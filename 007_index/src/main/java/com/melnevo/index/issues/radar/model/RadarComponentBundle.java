/*
 * Jackson-bound record that carries only a component bundle's name.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RadarComponentBundle(@JsonProperty String name) {

}
