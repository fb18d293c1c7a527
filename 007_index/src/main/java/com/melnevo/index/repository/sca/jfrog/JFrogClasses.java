package com.melnevo.index.repository.sca.jfrog;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Holder for the records that Jackson binds from JFrog Xray and Artifactory JSON responses.
 * Components that use the JSON snake_case name verbatim need no annotation, while camelCase
 * components need a JsonProperty, so renaming a component changes which JSON field it binds.
 */
public class JFrogClasses {
    /**
     * Summary of one Xray build as listed by the builds endpoint. The timestamps stay as the raw
     * strings from the response, and any parsing happens where they are used.
     */
    public record XrayBuildInfo(String name, @JsonProperty("build_repository") String buildRepository,
                                @JsonProperty("latest_version") String latestVersion,
                                @JsonProperty("latest_build_time") String latestBuildTime,
                                @JsonProperty("number_of_versions") int numberOfVersions,
                                @JsonProperty("updated_at") String updatedAt) implements Serializable {
    }

    /**
     * One scanned version of a build. Several components keep their snake_case JSON names as
     * record names, so renaming them to camelCase needs a matching JsonProperty or they will no
     * longer bind.
     */
    public record XrayBuildVersion(String version, SecIssues sec_issues, int violations, String created_at,
                                   String status, String ci_server, String build_agent, String agent,
                                   @JsonProperty("component_id") String componentId, String package_id,
                                   @JsonProperty("scans_status") XrayScanStatus scanStatus)
            implements Serializable {
        /**
         * Only the total issue count is bound here. Any other fields of the sec_issues object are
         * not mapped into this record.
         */
        public record SecIssues(int total) implements Serializable {
        }
    }

    /**
     * Represents information about a single build summary.
     *
     * @param name         Name of the build.
     * @param component_id Identifier for the component associated with the build.
     * @param pkg_type     Package type.
     * @param path         Path where the build is located.
     * @param sha256       SHA-256 hash of the build file.
     */
    record BuildSummaryInfo(String name, String component_id, String pkg_type, String path,
                            String sha256) implements Serializable {
    }

    /**
     * Represents an issue identified in the Xray build report.
     *
     * @param issueId                  Unique identifier for the issue.
     * @param summary                  Brief summary of the issue.
     * @param description              Detailed description of the issue.
     * @param issueType                Type of the issue.
     * @param severity                 Severity level of the issue.
     * @param provider                 Source or provider of the issue data.
     * @param created                  Date and time when the issue was created.
     * @param impactPath               List of impact paths affected by the issue.
     * @param cves                     List of Common Vulnerabilities and Exposures (CVEs) associated with the issue.
     * @param componentPhysicalPaths   List of Physical paths relative to the build artifact.
     */
    record XrayIssueInfo(
            @JsonProperty("issue_id") String issueId,
            String summary,
            String description,
            @JsonProperty("issue_type") String issueType,
            String severity,
            String provider,
            String created,
            @Nullable @JsonProperty("impact_path") List<String> impactPath,
            @Nullable List<XrayCve> cves,
            @Nullable @JsonProperty("component_physical_paths") List<String> componentPhysicalPaths
    ) implements Serializable {
    }

    /**
     * Represents a Common Vulnerabilities and Exposures (CVE) entry linked to an issue in the report.
     *
     * @param cve      CVE identifier.
     * @param cwe      List of Common Weakness Enumeration (CWE) IDs related to the CVE.
     * @param cvss_v2  CVSS v2 score for the CVE.
     * @param cvss_v3  Nullable field for the CVSS v3 score of the CVE.
     */
    record XrayCve(String cve, List<String> cwe, String cvss_v2, @Nullable String cvss_v3) implements Serializable {
    }

    /**
     * Represents a license detected in the build report.
     *
     * @param name         Name of the license.
     * @param full_name    Full name of the license.
     * @param more_info_url List of URLs for more information about the license.
     * @param components   List of components associated with the license.
     */
    record XrayLicenseInfo(String name, String full_name, List<String> more_info_url,
                           List<String> components) implements Serializable {
    }

    /**
     * Represents operational risk information related to a component.
     *
     * @param component_id The ID of the component.
     * @param risk         The risk level for the component.
     * @param risk_reason  The reason for the risk.
     * @param is_eol       Whether the component is end-of-life (EOL).
     * @param eol_message  A message about the EOL status of the component.
     * @param latest_version The latest version of the component.
     * @param newer_versions The number of newer versions available.
     * @param cadence      The release cadence of the component.
     * @param commits      The commits related to the component.
     * @param committers   The committers involved with the component.
     * @param released     The release date of the component.
     */
    record OperationalRiskInfo(String component_id, String risk, String risk_reason, boolean is_eol,
                               String eol_message, String latest_version, int newer_versions, int cadence,
                               String commits, String committers, String released) implements Serializable {
    }

    /**
     * Represents an error detected in the build report.
     *
     * @param identifier Identifier for the error.
     * @param error      Error message or description.
     */
    record ErrorInfo(String identifier, String error) implements Serializable {
    }

    /**
     * Contains detailed summary information for a build.
     *
     * @param build          Build metadata.
     * @param issues         List of issues in the build.
     * @param licenses       List of licenses detected in the build.
     * @param operationalRisks List of operational risks associated with the build.
     * @param errors         List of errors reported for the build.
     */
    record BuildSummary(
            BuildSummaryInfo build,
            List<XrayIssueInfo> issues,
            List<XrayLicenseInfo> licenses,
            @JsonProperty("operational_risks") List<OperationalRiskInfo> operationalRisks,
            List<ErrorInfo> errors
    ) implements Serializable {
    }

    /**
     * Generic response wrapper for multiple Xray records.
     *
     * @param <T>         Type of data in the response.
     * @param data        List of data records.
     * @param totalCount  Total count of records.
     */
    record XrayListResponse<T>(
            List<T> data,
            @JsonProperty("total_count") int totalCount
    ) implements Serializable {
    }

    /**
     * Response wrapper for a list of ignore rules.
     *
     * @param data  List of violation rules.
     */
    record IgnoreRulesResponse(
            List<XrayViolationRule> data
    ) implements Serializable {
    }

    /**
     * Represents an ignore rule defined in Xray.
     *
     * @param id            The id of the ignore rule
     * @param created       The creation date of the ignore rule
     * @param author        The user who created the ignore rule
     * @param notes         The user notes added to the ignore rule
     * @param expiresAt     The ignore rule's expiration date
     * @param ignoreFilters The information of the artifact that the rule is applied on
     */
    public record XrayViolationRule(
            String id,
            String created,
            String author,
            String notes,
            @JsonProperty("expires_at") String expiresAt,
            @JsonProperty("ignore_filters") JfrogXrayClient.IgnoreRuleRequest.IgnoreFilters ignoreFilters
    ) {
    }

    /**
     * Represents the version control details associated with a specific build.
     *
     * @param revision The revision ID of the source code version.
     * @param message  A message associated with the revision.
     * @param branch   The branch in the repository where the code is located.
     * @param url      The URL of the repository related to this code revision.
     */
    record Vcs(
            String revision,
            String message,
            String branch,
            String url
    ) {}

    /**
     * Contains detailed information about a build in Artifactory.
     *
     * @param properties   A map of properties associated with the build.
     * @param version      The version of the build.
     * @param name         The name of the build.
     * @param number       The build number.
     * @param started      The start timestamp of the build.
     * @param durationMillis The duration of the build in milliseconds.
     * @param vcs          A list of version control details related to the build.
     */
    record DetailedBuildInfo(
            Map<String, String> properties,
            String version,
            String name,
            String number,
            String started,
            int durationMillis,
            List<Vcs> vcs
    ) {}

    /**
     * Represents the build information fetched from Artifactory API and uri where it can be found.
     *
     * @param buildInfo Detailed information about a build.
     * @param uri       The URI where the build information can be found.
     */
    record BuildDetails(
            @JsonProperty("buildInfo") DetailedBuildInfo buildInfo,
            String uri
    ) {}

    /**
     * Represents the scan status of a build version.
     *
     * @param overall overall status of the scan
     */
    record XrayScanStatus(XrayScanStatusSummary overall) implements Serializable {}

    /**
     * Represents the summary of a scan status.
     *
     * @param status status of scan
     * @param time scan time timestamp
     */
    record XrayScanStatusSummary(String status, String time) implements Serializable {}
}
