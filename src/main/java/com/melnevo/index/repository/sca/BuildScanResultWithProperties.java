package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A {@link BuildScanResult} whose violations carry their external properties.
 *
 * @param lastScanTimestamp the time of the scan in the analysis tool, in milliseconds since the epoch (0 if unknown).
 * @param vulnerabilities   the vulnerabilities found in the build.
 * @param violations        the violations of the build with their external properties.
 * @param build             the scanned build with its version.
 */
public record BuildScanResultWithProperties(@JsonProperty("lastScanTimestamp") long lastScanTimestamp,
		@JsonProperty("vulnerabilities") List<CompositionVulnerability> vulnerabilities,
		@JsonProperty("violations") List<ViolationWithProperties> violations,
		@JsonProperty("build") NameWithVersion build) {
}
