/*
 * Holds a file's findings, plus an optional list of deleted findings and an optional copy of the
 * content they were located against. The findings list can be changed in place: adjustFindings
 * moves or drops locations, retainMatching filters, and mergeFindings and addFinding append. A
 * plain analysis result is refused. The only way to a result is createAdjustedAnalysisResult,
 * which maps both lists from the stored content onto the file's current text.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import com.melnevo.core.findings.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Allows storing file findings within the index.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>>
		implements IContentAdjustable {

	private static final long serialVersionUID = 1L;

	private static final String FINDINGS_PROPERTY = "findings";

	private static final String CONTENT_PROPERTY = "content";

	private static final String DELETED_FINDINGS_PROPERTY = "deletedFindings";

	/**
	 * A private ArrayList copy made in the constructor, so the in-place edits below never touch
	 * the caller's list.
	 */
	@JsonProperty(FINDINGS_PROPERTY)
	private final List<DetachedFinding> findings;

	/** Content which the finding locations are adjusted to. */
	@JsonProperty(CONTENT_PROPERTY)
	private final @Nullable String content;

	/** Lists of findings that were deleted. */
	@JsonProperty(DELETED_FINDINGS_PROPERTY)
	private final @Nullable List<DetachedFinding> deletedFindings;

	/**
	 * Chains with no deleted findings and no content, ending in the private creator like every
	 * other constructor.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, Collections.emptyList());
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			List<DetachedFinding> deletedFindings) {
		this(uniformPath, findings, deletedFindings, null);
	}

	/**
	 * Use this constructor when the findings were located against text other than the file's
	 * current content.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, String content) {
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/**
	 * All public constructors end here, as does Jackson deserialization. The deleted findings list
	 * is copied just like the findings list.
	 */
	@JsonCreator
	private ExternalAnalysisImportInfoFindings(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(FINDINGS_PROPERTY) List<DetachedFinding> findings,
			@JsonProperty(DELETED_FINDINGS_PROPERTY) List<DetachedFinding> deletedFindings,
			@JsonProperty(CONTENT_PROPERTY) @Nullable String content) {
		super(uniformPath);
		this.findings = new ArrayList<>(findings);
		this.content = content;
		this.deletedFindings = new ArrayList<>(deletedFindings);
	}

	/** Adjusts finding locations. */
	public synchronized void adjustFindings(ILineAdjuster adjuster) {
		// Takes a snapshot first, because the loop refills the same list it reads from after
		// clearing it.
		List<DetachedFinding> copiedFindings = new ArrayList<>(this.findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			// A finding whose location the adjuster maps to null is dropped. For example, three
			// findings where one maps to null leave two.
			if (newLocation != null) {
				// The finding object itself is changed, so anyone holding the same instance sees
				// the new location.
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}

	/** Removes findings that do not match the given predicate. */
	public void retainMatching(Predicate<? super DetachedFinding> keepPredicate) {
		// Filters into a new list before the clear, since clearing first would leave nothing to
		// filter.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));

		findings.clear();
		findings.addAll(findingsToKeep);
	}

	@Override
	public List<DetachedFinding> getData() {
		// Returned through asUnmodifiable, so changes go through the mutating methods of this
		// class rather than through the returned list.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Merges the given findings to the current list. Does not merge deleted findings. */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Appends the other info's findings with no duplicate check. Merging the same finding
		// twice yields two entries, and the other's deleted findings and content are ignored.
		findings.addAll(other.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// The base's createAdjustedAnalysisResult routes this IContentAdjustable class to the
		// adjusted method, so only a direct call reaches this exception.
		throw new UnsupportedOperationException(
				"Findings always need to be adjusted before creating an analysis result. Please call createAdjustedAnalysisResult instead.");
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException {
		String importedContent = this.content;
		// A missing or empty stored content falls back to the current text, which makes the
		// location adjuster map each text onto itself.
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = content.getText();
		}
		// Maps locations from the imported text to the current text. The same adjuster, through
		// one finding adjuster, serves both lists below.
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, content.getText(), uniformPath);
		IFindingAdjuster findingAdjuster = findingsAdjusterFactory.produce(importedContent, locationAdjuster);
		// A null deleted findings list is treated as empty. Both lists are adjusted, but the
		// stored lists are not reassigned.
		return new ExternalAnalysisResultFindings(findingAdjuster.adjust(findings),
				findingAdjuster.adjust(Optional.ofNullable(deletedFindings).orElse(Collections.emptyList())));
	}

	/** Adds a finding to this element. */
	public void addFinding(DetachedFinding finding) {
		findings.add(finding);
	}
}
