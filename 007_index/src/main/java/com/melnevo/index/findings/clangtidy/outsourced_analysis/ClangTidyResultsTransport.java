/*
 * Carries the Clang-Tidy results for one uniform path as a serializable record, made up of
 * per-file findings and parse log messages, which Jackson reads and writes under the given
 * property names. Each nested finding transport holds group, category, message, text location and
 * language, and turns itself into an IndexFinding with a guideline mapping attached. emptyResult
 * gives a path a result with nothing in it.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.melnevo.core.findings.IndexFindingUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Transport Object for Clang-Tidy Analysis Results.
 */
@IndexValueClass
public record ClangTidyResultsTransport(
		@JsonProperty("uniformPath") String uniformPath,
		@JsonProperty("findings") List<ClangTidyFindingTransport> findings,
		@JsonProperty("parseLogEntries") List<ParseLogMessage> parseLogEntries)
		implements Serializable {

	/**
	 * Marks the canonical constructor as the Jackson creator so JSON properties bind to record
	 * components by name; it does no checks, so null lists or fields pass through unchanged.
	 */
	@JsonCreator
	public ClangTidyResultsTransport {
	}

	/**
	 * @see ClangTidyResultsTransport
	 */
	@IndexValueClass
	public record ClangTidyFindingTransport(
			@JsonProperty("groupName") @JsonPropertyDescription("The finding-group name") String groupName,
			@JsonProperty("categoryName") @JsonPropertyDescription("The finding-category name") String categoryName,
			@JsonProperty("message") @JsonPropertyDescription("The finding message (the title line in the findings detail page).\n\nThis text is in markdown format (e.g., <code>__bold__</code> will be\ndisplayed in bold font). To avoid that markdown symbols are interpreted, use\n{@link org.solmerio.lib.commons.markup.MarkupUtils#escapeMarkdownRelevantSymbols(String)}\nbefore creating the {@link DetachedFinding}.\n") String message,
			@JsonProperty("location") TextRegionLocation location,
			@JsonProperty("language") ELanguage language) implements Serializable {

		/**
		 * Jackson creator for a single finding; like the outer record, it accepts any component
		 * values, including nulls.
		 */
		@JsonCreator
		public ClangTidyFindingTransport {
		}

		/**
		 * Add guideline mapping and return index finding
		 */
		public IndexFinding asIndexFinding() {
			// Builds the finding first, because the guideline mapping is then attached to this
			// same object rather than to a new one.
			IndexFinding finding = new IndexFinding(groupName, categoryName, message, location);
			// The mapping is chosen from the group name together with the language, so two
			// findings in one group but in different languages can map differently.
			IndexFindingUtils.setGuidelineMapping(finding, groupName, language);
			return finding;
		}
	}

	/**
	 * Creates a result without findings and parse log entries.
	 */
	public static ClangTidyResultsTransport emptyResult(String uniformPath) {
		// The empty lists are immutable, so code that receives this result cannot append findings
		// or log entries to it.
		return new ClangTidyResultsTransport(uniformPath, Collections.emptyList(), Collections.emptyList());
	}
}
