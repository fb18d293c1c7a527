package com.melnevo.index.external.properties;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Custom properties of a finding as map of key-value pairs, plus known properties.
 */
public record ExternalProperties(@Nullable Long dueDate, Map<String, String> genericProperties) {
}
