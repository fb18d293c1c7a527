package com.melnevo.index.report.parser.fortify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jspecify.annotations.Nullable;

/**
 * Nested POJO for Jackson deserialization from the Fortify JSON format.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public record FortifyIssueData(
        long id,
        String issueInstanceId,
        long projectVersionId,
        String issueName,
        String fullFileName,
        int lineNumber,
        String kingdom,
        double severity,
        String mappedCategory,
        String brief,
        String detail,
        String tips,
        String references,
        double impact,
        double likelihood,
        double confidence,
        String friority,
        @Nullable FortifyPrimaryTag primaryTag
) {

    /**
     * Checks whether a finding has been explicitly marked as not an issue
     * in Fortify.
     */
    boolean isMarkedAsNotAnIssue() {
        // Both tag name and value must match exactly and case-sensitively; a missing tag, a null
        // name or value, or any other analysis value counts as a real issue.
        return primaryTag != null && "Analysis".equals(primaryTag.tagName()) && "Not an Issue".equals(primaryTag.tagValue());
    }

    /**
     * Unknown tag fields are ignored so that extra attributes in the Fortify JSON do not make the
     * whole issue fail to deserialize.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record FortifyPrimaryTag(@Nullable String tagName, @Nullable String tagValue) {

    }
}
