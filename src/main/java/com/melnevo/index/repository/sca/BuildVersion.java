package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * One version of a build as known to the software composition analysis tool. Timestamps are kept as the
 * ISO-8601 strings the tool reports.
 *
 * @param version             the version (build number).
 * @param violations          the number of violations of this version.
 * @param createdAt           when the version was created.
 * @param status              the status of the version in the tool.
 * @param componentId         the identifier of the build version as a component in the tool.
 * @param securityIssuesCount the number of security issues of this version.
 * @param packageId           the package identifier of the build in the tool.
 * @param scanStatus          the overall scan status, e.g. "done"; empty if unknown.
 * @param scanDate            when the version was last scanned; empty if unknown.
 */
@IndexValueClass(containedInBackup = true)
public record BuildVersion(@JsonProperty("version") String version, @JsonProperty("violations") int violations,
		@JsonProperty("createdAt") String createdAt, @JsonProperty("status") String status,
		@JsonProperty("componentId") String componentId,
		@JsonProperty("securityIssuesCount") int securityIssuesCount, @JsonProperty("packageId") String packageId,
		@JsonProperty("scanStatus") String scanStatus, @JsonProperty("scanDate") String scanDate)
		implements Serializable {
}
