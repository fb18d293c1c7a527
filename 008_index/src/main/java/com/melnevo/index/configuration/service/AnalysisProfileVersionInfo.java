package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a possibly null profile version number, serialized as versionNumber.
 */
public record AnalysisProfileVersionInfo(@JsonProperty("versionNumber") @Nullable Integer versionNumber) {
}
