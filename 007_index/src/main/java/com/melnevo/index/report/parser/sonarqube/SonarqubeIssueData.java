package com.melnevo.index.report.parser.sonarqube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Typed representation of a single SonarQube issue as returned by the SonarQube Web API.
 *
 * @param key               unique identifier of this issue within SonarQube
 * @param rule              rule key, e.g. {@code squid:S1192}
 * @param severity          legacy severity; may be null when missing in the JSON
 * @param component         component key in the format {@code <project_key>:<file_path>}
 * @param project           project key
 * @param line              line where the issue starts (1-based); {@code 0} if missing
 * @param hash              hash of the line content
 * @param status            legacy status; may be {@code null} if missing
 * @param message           human-readable message
 * @param effort            effort required to fix the issue
 * @param type              legacy issue type (BUG, VULNERABILITY, CODE_SMELL)
 * @param cleanCodeAttribute new Clean Code attribute
 * @param issueStatus       new open/closed resolution status
 * @param impacts           list of impacts on software quality
 * @param textRange         precise location range within the file
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SonarqubeIssueData(@Nullable String key, @Nullable String rule, @Nullable String severity,
								 @Nullable String component, @Nullable String project, int line,
								 @Nullable String hash, @Nullable String status, @Nullable String message,
								 @Nullable String effort, @Nullable String type,
								 @Nullable String cleanCodeAttribute,
								 @Nullable String issueStatus,
								 @Nullable List<Impact> impacts, @Nullable TextRange textRange) {

	/**
	 * New-style impact information that a SonarQube issue has on a specific software quality (e.g. RELIABILITY, SECURITY,
	 * MAINTAINABILITY).
	 *
	 * @param softwareQuality affected quality dimension
	 * @param severity        impact severity for that quality dimension
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Impact(@Nullable String softwareQuality, @Nullable String severity) {
	}

	/**
	 * Text range within a file where the issue is located.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record TextRange(int startLine, int endLine, int startOffset, int endOffset) {
	}

}
