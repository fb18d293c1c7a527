package com.melnevo.index.findings.phpstan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.Converter;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/** Represents the format of a PHPStan JSON report. */
@SuppressWarnings({"niceFields", "unused"})
record PHPStanReport(
        @JsonProperty("totals") Totals totals,
        @JsonProperty("files") @JsonDeserialize(converter = PossibleArrayTypeConverter.class) UnmodifiableMap<Path, FileErrors> fileErrors,
        @JsonProperty("errors") UnmodifiableList<String> errors) {

    /** Placeholder report used when there is no actual PHPStan report available. */
    public static final PHPStanReport EMPTY = new PHPStanReport(new Totals(0, 0), CollectionUtils.emptyMap(),
            CollectionUtils.emptyList());

    /** Makes all paths in this report relative to the given working path. */
    public PHPStanReport relativize(Path workingPath) {
        // Collectors.toMap throws IllegalStateException if two absolute paths relativize to the
        // same key. Every path must share a root with workingPath, or relativize throws.
        return new PHPStanReport(totals, CollectionUtils.asUnmodifiable(this.fileErrors.entrySet().stream()
                .collect(Collectors.toMap(e -> workingPath.relativize(e.getKey()), Map.Entry::getValue))), errors);
    }

    // Parses raw PHPStan JSON output. Null or empty output yields EMPTY instead of a parse error,
    // so a run that printed nothing still gives a report with zero totals.
    public static PHPStanReport fromJson(@Language("JSON") String output) throws JsonSerializationException {
        if (StringUtils.isEmpty(output)) {
            return EMPTY;
        }

        // Malformed JSON, and a non-empty array under "files", surface as
        // JsonSerializationException from here.
        return JsonUtils.deserializeFromJson(output, PHPStanReport.class);
    }

    /**
     * Represents the overall findings summary of a {@link PHPStanReport}.
     *
     * @param errors The amount of all errors found in the report.
     * @param fileErrors The amount of errors attributable to concrete file locations in the report.
     */
    record Totals(@JsonProperty("errors") int errors, @JsonProperty("file_errors") int fileErrors) {
    }

    /**
     * Represents the findings for a concrete file, as reported by a {@link PHPStanReport}.
     *
     * @param errorCount The amount of errors found for this file.
     * @param errors List of concrete findings within this file.
     */
    record FileErrors(@JsonProperty("errors") int errorCount,
                      @JsonProperty("messages") UnmodifiableList<FileError> errors) {

        /**
         * Represents a concrete finding within a specific file.
         *
         * @param message Description of this finding.
         * @param line Line number on which the finding occurs.
         * @param ignorable Whether the finding may be suppressed through PHPStan config.
         * @param tip If present, a short hint on how to resolve this rule and/or link to additional resources.
         * @param identifier Unique identifier string of this finding type (a name uniquely identifying the broken rule).
         */
        record FileError(@JsonProperty("message") String message,
                         @JsonProperty("line") int line,
                         @JsonProperty("ignorable") boolean ignorable,
                         @JsonProperty("tip") @Nullable String tip,
                         @JsonProperty("identifier") String identifier) {

            /**
             * The tip field may be absent from the JSON, so the raw component can be null. Callers
             * should go through this accessor.
             */
            public Optional<String> getTip() {
                return Optional.ofNullable(this.tip);
            }
        }
    }

    /**
     * PHPStan will output an array instead of an object if the `files` property contains no entries.
     * Therefore, this {@link Converter} checks the JSON value node is an array, validates that said array
     * is empty, and then returns the placeholder `emptyMap()`.
     *
     * @throws IllegalArgumentException If the JSON value is a non-empty array.
     */
    private static class PossibleArrayTypeConverter implements Converter<JsonNode, UnmodifiableMap<Path, FileErrors>> {

        @Override
        public UnmodifiableMap<Path, FileErrors> convert(JsonNode value) {
            if (value.isArray()) {
                // The instanceof check also binds the node as ArrayNode. Only an empty array is
                // accepted, because a populated array has no path keys to map.
                if (!(value instanceof ArrayNode array) || !array.isEmpty()) {
                    throw new IllegalArgumentException("Cannot deserialize map out of non-empty array");
                }
                // PHPStan writes "files": [] when no file has errors, so this maps that case to an
                // empty map.
                return CollectionUtils.emptyMap();
            }

            try {
                // The anonymous TypeReference captures the declared return type, so map keys are
                // read as Path and values as FileErrors.
                return JsonUtils.getObjectMapper().treeToValue(value, new TypeReference<>() {
                });
            } catch (JsonProcessingException e) {
                // Rethrown unchecked, because Converter.convert cannot declare checked exceptions.
                throw new IllegalArgumentException("Failed to deserialize map", e);
            }
        }

        /**
         * Declaring JsonNode as input makes Jackson hand over the raw tree, so both array and
         * object forms reach convert.
         */
        @Override
        public JavaType getInputType(TypeFactory typeFactory) {
            return typeFactory.constructType(JsonNode.class);
        }

        @Override
        public JavaType getOutputType(TypeFactory typeFactory) {
            // Must match the "files" field type, or Jackson rejects the converter at binding time.
            return typeFactory.constructParametricType(UnmodifiableMap.class, Path.class, FileErrors.class);
        }
    }
}
