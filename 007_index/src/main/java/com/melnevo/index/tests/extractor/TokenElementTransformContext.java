package com.melnevo.index.tests.extractor;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocationUtils;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * A context containing all token element related data that is needed for the processing of the filtered token stream (stripped
 * comments). It provides useful methods to convert between filtered and raw token stream as well as methods to enforce additional
 * assertions regarding the elements.
 */
public class TokenElementTransformContext {
	private final TokenElementInfo tokenElementInfo;
	/** StringOffsetTransformer transforms non-raw (after comments being removed) to raw offsets */
	private final StringOffsetTransformer offsetTransformer;
	/** Converts raw offsets (before comments are removed) of the element's text to lines. */
	private final LineOffsetConverter rawLineOffsetConverter;

	/**
	 * Constructs a new token element transform context for the given element.
	 */
	public TokenElementTransformContext(TokenElementInfo tokenElementInfo) {
		this.tokenElementInfo = tokenElementInfo;
		// The filter deletions define the mapping between offsets in the comment-stripped text and
		// offsets in the raw text. All conversion methods below depend on this one transformer.
		offsetTransformer = new StringOffsetTransformer(tokenElementInfo.getFilterDeletions());
		// Lines are computed on the raw text, so every line number returned here is a raw line,
		// even when the input offset is a filtered one.
		rawLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());
	}

	/** Retrieves raw token and shallow entity information for the current element. */
	public TokenElementInfo getTokenElementInfo() {
		return tokenElementInfo;
	}

	/** See {@link TokenElementInfo#getUniformPath()} */
	public String getUniformPath() {
		return tokenElementInfo.getUniformPath();
	}

	/** See {@link TokenElementInfo#getTokens()} */
	public @NonNull UnmodifiableList<IToken> getTokens() {
		return tokenElementInfo.getTokens();
	}

	/** See {@link TokenElementInfo#getPreprocessedTokens()} */
	public List<IToken> getPreprocessedTokens() {
		return tokenElementInfo.getPreprocessedTokens();
	}

	/**
	 * Allows to retrieve the first raw shallow entity that starts at the given raw start line and matches the given filter.
	 */
	public Optional<ShallowEntity> getRawShallowEntityAtRawStartLine(int rawStartLine, Predicate<ShallowEntity> filter) {
		// Only the start line is matched. If several entities start on that line, the first one in
		// traversal order that passes the filter is returned.
		return ShallowEntityTraversalUtils.selectEntities(getRawShallowEntities(), entity -> entity.getStartLine() == rawStartLine)
				.stream().filter(filter).findFirst();
	}

	/**
	 * Returns the raw line of the filtered offset.
	 */
	public int getRawLineFromOffset(int nonRawOffset) {
		// A filtered offset has to be mapped to a raw offset first, because the line converter
		// only knows the raw text.
		int rawOffset = offsetTransformer.getUnfilteredOffset(nonRawOffset);
		return rawLineOffsetConverter.getLine(rawOffset);
	}

	/**
	 * Returns the filtered (comment-less) offset, suitable for searching for items in list of non-raw tokens or in non-raw shallow
	 * entities.
	 */
	public int getNonRawOffset(int rawOffset) {
		return offsetTransformer.getFilteredOffset(rawOffset);
	}

	/**
	 * Returns the raw offset, suitable for searching for items in list of raw tokens or in raw shallow entities.
	 */
	public int getRawOffset(int nonRawOffset) {
		return offsetTransformer.getUnfilteredOffset(nonRawOffset);
	}

	/**
	 * Creates a location from the raw offsets and lines of the given raw shallow entity.
	 */
	public @NonNull TextRegionLocation createLocationForRawShallowEntity(ShallowEntity rawEntity) {
		int startOffset = rawEntity.getStartOffset();
		int endOffset = rawEntity.getEndOffset();
		return new TextRegionLocation(getUniformPath(), startOffset, endOffset, rawEntity.getStartLine(), rawEntity.getEndLine());
	}

	/**
	 * Creates a comment-filtered element location with additional raw offsets and line info for the entity. This methods is needed to
	 * create an element location from a shallow entity contained in the list {@link #getShallowEntitiesWithPreprocessorTokens()}
	 */
	public @NonNull TextRegionLocation createLocationForNonRawShallowEntity(ShallowEntity nonRawEntity) {
		int startOffset = nonRawEntity.getStartOffset();
		int endOffset = nonRawEntity.getEndOffset();
		// The entity's offsets are filtered ones, so both offsets and lines are converted to raw
		// values through the transformer and the raw line converter.
		return TextRegionLocationUtils.createTextRegionLocationForFilteredOffsets(getUniformPath(), startOffset, endOffset,
				offsetTransformer, rawLineOffsetConverter);
	}

	/**
	 * Creates location for the given element location with raw start offset and line that corresponds to the given location in offset
	 * of the raw text.
	 */
	public TextRegionLocation createLocationWithFilteredStartOffset(int nonRawStartOffset, TextRegionLocation location) {
		int rawStartOffset = getRawOffset(nonRawStartOffset);
		int rawStartLine = getRawLineFromOffset(nonRawStartOffset);
		// Only the start is replaced. The end offset and end line of the given location are kept,
		// and both are treated as raw already.
		return new TextRegionLocation(location.getUniformPath(), rawStartOffset, location.getRawEndOffset(), rawStartLine,
				location.getRawEndLine());
	}

	/** See {@link TokenElementInfo#getShallowEntitiesWithPreprocessorTokens} */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		UnmodifiableList<ShallowEntity> shallowEntities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		CCSMAssert.isNotNull(shallowEntities, "Expected only token elements for which we support shallow parsing.");
		// This may wrap the list from the element info in place, so later calls see the root that
		// was added.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(shallowEntities, getUniformPath());
		return shallowEntities;
	}

	/** See {@link TokenElementInfo#getRawShallowEntities} */
	public List<ShallowEntity> getRawShallowEntities() {
		List<ShallowEntity> shallowEntities = tokenElementInfo.getRawShallowEntities();
		CCSMAssert.isNotNull(shallowEntities, "Expected only token elements for which we support shallow parsing.");
		DocumentRootShallowEntity.wrapWithRootIfNecessary(shallowEntities, getUniformPath());
		return shallowEntities;
	}

}
