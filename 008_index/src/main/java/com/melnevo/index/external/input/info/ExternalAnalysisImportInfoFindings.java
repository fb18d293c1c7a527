package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Stores a list of {@link DetachedFinding} objects for a given uniformPath.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> implements IContentAdjustable {

	private static final long serialVersionUID = 1L;
	private static final String FINDINGS_PROPERTY = "findings";
	private static final String CONTENT_PROPERTY = "content";
	private static final String DELETED_FINDINGS_PROPERTY = "deletedFindings";

	/**
	 * The findings that belongs to the given uniform path.
	 */
	@JsonProperty(FINDINGS_PROPERTY)
	private final List<DetachedFinding> findings;

	/**
	 * The content to which the findings are adjusted to.
	 * Can be <code>null</code> or empty, in which case the content given for the adjustment is used.
	 */
	@JsonProperty(CONTENT_PROPERTY)
	private final @Nullable String content;

	/**
	 * All findings that should be deleted for this file (e.g. because they are no longer detected).
	 */
	@JsonProperty(DELETED_FINDINGS_PROPERTY)
	private final @Nullable List<DetachedFinding> deletedFindings;

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, Collections.emptyList());
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, List<DetachedFinding> deletedFindings) {
		this(uniformPath, findings, deletedFindings, null);
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
											  String content) {
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/**
	 * Creates a new instance with the specified {@link #uniformPath}, a list of {@link #findings}
	 * and optionally, a list of {@link #deletedFindings}.
	 */
	@JsonCreator
	private ExternalAnalysisImportInfoFindings(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(FINDINGS_PROPERTY) List<DetachedFinding> findings,
			@JsonProperty(DELETED_FINDINGS_PROPERTY) List<DetachedFinding> deletedFindings,
			@JsonProperty(CONTENT_PROPERTY) @Nullable String content) {
		super(uniformPath);
		// Defensive copies, because findings is changed in place later by adjust, retain, merge
		// and add.
		this.findings = new ArrayList<>(findings);
		this.content = content;
		// A null deletedFindings argument throws here, so the field is non-null for every instance
		// built by this constructor.
		this.deletedFindings = new ArrayList<>(deletedFindings);
	}

	/**
	 * Adjusts the locations of all findings with the given adjuster. Findings whose location can not be adjusted are
	 * dropped.
	 */
	public synchronized void adjustFindings(ILineAdjuster adjuster) {
		// The copy is iterated while the original list is rebuilt, so dropped findings disappear
		// and the remaining ones keep their order.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			if (newLocation == null) {
				// the finding does not exist any more
				continue;
			}
			// Changes the finding object itself, so anyone else holding the same finding sees the
			// new location.
			finding.setLocation(newLocation);
			findings.add(finding);
		}
	}

	/**
	 * Keeps matching findings in order; the original list instance is kept, so the final field
	 * still points to it.
	 */
	public void retainMatching(Predicate<? super DetachedFinding> keepPredicate) {
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	@Override
	public List<DetachedFinding> getData() {
		// A read-only view of the live list, so later changes to the findings still show through
		// it.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Add all findings (but not deleted findings) from the given object.
	 */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Deleted findings and content of the other object are ignored; duplicates are not
		// removed.
		findings.addAll(other.findings);
	}

	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Findings are only meaningful relative to content, so this type must go through
		// createAdjustedAnalysisResult.
		throw new UnsupportedOperationException("Findings always need to be adjusted before creating an analysis result. Please call createAdjustedAnalysisResult instead.");
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath, CodeScopeName codeScopeName,
																  ExternalAnalysisImportInfo.IFindingAdjuster.IFactory findingsAdjusterFactory,
																  ExternalAnalysisImportInfo.IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		// Use the given content if no content was imported with the findings
		String importedContent = this.content;
		// A null or empty imported content means the findings already refer to the current text,
		// so both sides of the adjuster are the same.
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = content.getText();
		}

		// Maps locations from the imported content onto the current text of the file.
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, content.getText(), uniformPath);
		ExternalAnalysisImportInfo.IFindingAdjuster findingAdjuster = findingsAdjusterFactory.produce(importedContent, codeScopeName, locationAdjuster);
		// Deleted findings go through the same adjuster, so they use the same location mapping as
		// the added ones.
		return new ExternalAnalysisResultFindings(findingAdjuster.adjust(findings), findingAdjuster.adjust(Optional.ofNullable(deletedFindings).orElse(Collections.emptyList())));
	}

	public void addFinding(DetachedFinding finding) {
		findings.add(finding);
	}

	@TestOnly
	public Stream<DetachedFinding> streamAddedFindings() {
		return findings.stream();
	}

	@TestOnly
	public Stream<DetachedFinding> streamDeletedFindings() {
		if (deletedFindings == null) {
			return Stream.empty();
		}
		return deletedFindings.stream();
	}

	@Override
	public boolean isPartOfPartialReport() {
		// Depends on getPartition, which throws if the partition was never set.
		return ExternalAnalysisResultFindingsProcessor.isReviewFindingPartition(getPartition());
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// The content is part of equality, so identical findings against different content are not
		// equal.
		return o instanceof ExternalAnalysisImportInfoFindings that && super.equals(that) && Objects.equals(findings,
				that.findings) && Objects.equals(deletedFindings, that.deletedFindings) && Objects.equals(content,
				that.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), findings, deletedFindings, content);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.FINDINGS;
	}

}
