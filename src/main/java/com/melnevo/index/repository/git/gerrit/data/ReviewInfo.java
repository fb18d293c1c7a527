package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The answer of Gerrit to a posted review (Gerrit calls it ReviewResult): the label votes that were applied.
 *
 * @param labels
 *            the applied votes by label name, e.g. {@code Code-Review} to {@code -1}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ReviewInfo(@JsonProperty("labels") Map<String, Integer> labels) {
}
