/*
 * Excludes from C# coverage every entity carrying the ExcludeFromCodeCoverage annotation. Each
 * excluded entity contributes its own line range plus that of the meta entities directly above it
 * among its siblings. All ranges go into one shared CompactLines.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;

import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Exclusion strategy that supports excluding methods and types with
 * {@code [ExcludeFromCodeCoverage]} for computing the C# code coverage.
 */
public class CsAnnotationCoverageExclusionStrategy implements ILanguageCoverageExclusionStrategy {

	private static final String EXCLUDE_FROM_CODE_COVERAGE_ANNOTATION = "ExcludeFromCodeCoverage";

	@Override
	public CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens) {
		// Wrapping comes before selection because addLinesFromPrecedingAnnotations calls
		// getParent() on every selected entity, including top-level ones.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, "");
		List<ShallowEntity> annotatedEntities = ShallowEntityTraversalUtils.selectEntities(entities,
				EntitySelectionPredicates.annotated(EXCLUDE_FROM_CODE_COVERAGE_ANNOTATION));

		CompactLines excludedLines = new CompactLines();
		for (ShallowEntity entity : annotatedEntities) {
			addLinesFromPrecedingAnnotations(entity, excludedLines);
			excludedLines.addRange(entity.getStartLine(), entity.getEndLine());
		}
		return excludedLines;
	}

	/**
	 * Adds all lines occupied by meta-entities preceding the given entity to the
	 * excluded lines.
	 */
	private static void addLinesFromPrecedingAnnotations(ShallowEntity entity, CompactLines excludedLines) {
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		// Walks backward from the sibling just before the entity and stops at the first non-META
		// sibling or at the list start; e.g. for siblings [method, META, META, annotated method],
		// indices 2 and 1 are added and the method at index 0 ends the loop.
		int index = siblings.indexOf(entity) - 1;
		while (index >= 0 && siblings.get(index).getType() == EShallowEntityType.META) {
			ShallowEntity metaEntity = siblings.get(index);
			excludedLines.addRange(metaEntity.getStartLine(), metaEntity.getEndLine());
			index--;
		}
	}

}
