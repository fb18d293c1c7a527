package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A Common Vulnerabilities and Exposures (CVE) entry linked to a {@link CompositionVulnerability}. Missing texts are
 * stored as empty strings.
 *
 * @param cve     the CVE identifier, e.g. "CVE-2021-44228".
 * @param cwe     the Common Weakness Enumeration (CWE) ids related to the CVE.
 * @param cvss_v2 the raw CVSS v2 score of the CVE.
 * @param cvss_v3 the raw CVSS v3 score of the CVE, e.g. "10.0/CVSS:3.1/AV:N/AC:L/PR:N/UI:N/S:C/C:H/I:H/A:H".
 */
@IndexValueClass(containedInBackup = true)
public record CveInfo(@JsonProperty("cve") String cve, @JsonProperty("cwe") List<String> cwe,
		@JsonProperty("cvss_v2") String cvss_v2, @JsonProperty("cvss_v3") String cvss_v3) implements Serializable {
}
