package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The result of the last scan of one build version: the vulnerabilities found in it and the violations they cause.
 *
 * @param lastScanTimestamp the time of the scan in the analysis tool, in milliseconds since the epoch (0 if unknown).
 * @param vulnerabilities   the vulnerabilities found in the build.
 * @param violations        the violations of the build.
 * @param build             the scanned build with its version.
 */
@IndexValueClass(containedInBackup = true)
public record BuildScanResult(@JsonProperty("lastScanTimestamp") long lastScanTimestamp,
		@JsonProperty("vulnerabilities") List<CompositionVulnerability> vulnerabilities,
		@JsonProperty("violations") List<CompositionViolation> violations,
		@JsonProperty("build") NameWithVersion build) implements Serializable {
}
