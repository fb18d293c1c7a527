/*
 * Records where source code references a spec item: the file's uniform path, a copy of the
 * enclosing code entity after and optionally before preprocessing, the referencing comment's
 * offset-and-region pair and its line, and, for test code, the test implementation path. Values
 * are stored through Jackson and Java serialization, with the property-name constants as JSON
 * keys. The nested ReferencedShallowEntity copies the name, capitalized subtype, start token
 * texts, offsets and lines out of a parser ShallowEntity, so a stored value keeps only strings and
 * numbers. Both classes define an ordering that the index uses to sort reference lists.
 */
package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * References from code elements to spec items.
 */
@IndexValueClass
public final class SpecItemCodeReference extends SpecItemReferenceBase implements Comparable<SpecItemCodeReference> {

	private static final long serialVersionUID = 1L;
	/**
	 * These JSON key names are shared by the field annotations and the creator parameters, so
	 * writing and reading agree; UNIFORM_PATH_PROPERTY must match the key the base class writes.
	 */
	private static final String REFERENCED_ENTITY_PROPERTY = "referencedShallowEntity";
	private static final String REFERENCED_NON_PREPROCESSED_ENTITY_PROPERTY = "referencedNonPreprocessedShallowEntity";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String COMMENT_OFFSET_WITH_REGION_PROPERTY = "commentOffsetWithRegion";
	private static final String COMMENT_LINE_NUMBER_PROPERTY = "commentLineNumber";
	private static final String TEST_IMPLEMENTATION_UNIFORM_PATH_PROPERTY = "testImplementationUniformPath";

	@JsonProperty(REFERENCED_ENTITY_PROPERTY)
	private final ReferencedShallowEntity referencedShallowEntity;

	@JsonProperty(REFERENCED_NON_PREPROCESSED_ENTITY_PROPERTY)
	private final @Nullable ReferencedShallowEntity referencedNonPreprocessedShallowEntity;

	/**
	 * Pair of an integer first component and a region second; it may be null, and compareTo orders
	 * null before any value.
	 */
	@JsonProperty(COMMENT_OFFSET_WITH_REGION_PROPERTY)
	private final @Nullable Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion;

	@JsonProperty(COMMENT_LINE_NUMBER_PROPERTY)
	private final int commentLineNumber;

	/**
	 * A non-empty value marks this as a reference from test code, as isTestReference checks.
	 */
	@JsonProperty(TEST_IMPLEMENTATION_UNIFORM_PATH_PROPERTY)
	private final @Nullable String testImplementationUniformPath;

	/**
	 * Jackson creator: each parameter binds to the same key as its field, and uniformPath goes to
	 * the base, which rejects null; no other argument is checked here.
	 */
	@JsonCreator
	public SpecItemCodeReference(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(REFERENCED_ENTITY_PROPERTY) ReferencedShallowEntity referencedShallowEntity,
			@JsonProperty(REFERENCED_NON_PREPROCESSED_ENTITY_PROPERTY) @Nullable ReferencedShallowEntity referencedNonPreprocessedShallowEntity,
			@JsonProperty(COMMENT_OFFSET_WITH_REGION_PROPERTY) @Nullable Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion,
			@JsonProperty(COMMENT_LINE_NUMBER_PROPERTY) int commentLineNumber,
			@JsonProperty(TEST_IMPLEMENTATION_UNIFORM_PATH_PROPERTY) @Nullable String testImplementationUniformPath) {
		super(uniformPath);
		this.referencedShallowEntity = referencedShallowEntity;
		this.referencedNonPreprocessedShallowEntity = referencedNonPreprocessedShallowEntity;
		this.commentOffsetWithRegion = commentOffsetWithRegion;
		this.commentLineNumber = commentLineNumber;
		this.testImplementationUniformPath = testImplementationUniformPath;
	}

	@VisibleForTesting
	public SpecItemCodeReference(String uniformPath, ReferencedShallowEntity shallowEntity,
			String testImplementationUniformPath) {
		this(uniformPath, shallowEntity, shallowEntity, new Pair<>(0, new OffsetBasedRegion(0, 0)), 0,
				testImplementationUniformPath);
	}

	public ReferencedShallowEntity getReferencedShallowEntity() {
		return referencedShallowEntity;
	}

	public @Nullable ReferencedShallowEntity getReferencedNonPreprocessedShallowEntity() {
		return referencedNonPreprocessedShallowEntity;
	}

	public @Nullable Pair<Integer, OffsetBasedRegion> getCommentOffsetWithRegion() {
		return commentOffsetWithRegion;
	}

	public int getCommentLineNumber() {
		return commentLineNumber;
	}

	@Override
	public boolean isTestReference() {
		// A reference counts as a test reference only when a test implementation path is present
		// and not empty.
		return !StringUtils.isEmpty(testImplementationUniformPath);
	}

	public @Nullable String getTestImplementationUniformPath() {
		return testImplementationUniformPath;
	}

	/**
	 * Equality and hashCode use the uniform path, referenced entity, comment offset with region,
	 * and comment line; the non-preprocessed entity and the test implementation path take no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SpecItemCodeReference that = (SpecItemCodeReference) o;
		return commentLineNumber == that.commentLineNumber &&
				Objects.equals(uniformPath, that.uniformPath) &&
				Objects.equals(referencedShallowEntity, that.referencedShallowEntity) &&
				Objects.equals(commentOffsetWithRegion, that.commentOffsetWithRegion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, referencedShallowEntity, commentOffsetWithRegion, commentLineNumber);
	}

	/**
	 * Orders by uniform path, referenced entity, non-preprocessed entity, comment pair (offset
	 * first, then region), comment line and test path, with nulls first at each nullable key; the
	 * referenced entity must be non-null. Example: two references in the same file with the same
	 * entities differ first at the comment pair, so offset 10 sorts before offset 42.
	 */
	@Override
	public int compareTo(SpecItemCodeReference other) {
		return Comparator.comparing(SpecItemCodeReference::getUniformPath)
				.thenComparing(SpecItemCodeReference::getReferencedShallowEntity)
				.thenComparing(SpecItemCodeReference::getReferencedNonPreprocessedShallowEntity,
						Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(SpecItemCodeReference::getCommentOffsetWithRegion,
						Comparator.nullsFirst(Comparator.<Pair<Integer, OffsetBasedRegion>, Integer>comparing(Pair::getFirst)
								.thenComparing(Pair::getSecond)))
				.thenComparing(SpecItemCodeReference::getCommentLineNumber)
				.thenComparing(SpecItemCodeReference::getTestImplementationUniformPath,
						Comparator.nullsFirst(Comparator.naturalOrder()))
				.compare(this, other);
	}

	/**
	 * Value copy of a parsed code entity; the name may be null, while the subtype and token texts
	 * are required.
	 */
	@IndexValueClass
	public static class ReferencedShallowEntity implements Serializable, Comparable<ReferencedShallowEntity> {

		private static final long serialVersionUID = 1L;
		private static final String ENTITY_NAME_PROPERTY = "name";
		private static final String ENTITY_SUBTYPE_PROPERTY = "subtype";
		private static final String ENTITY_START_OFFSET_PROPERTY = "startOffset";
		private static final String ENTITY_END_OFFSET_PROPERTY = "endOffset";
		private static final String ENTITY_START_LINE_PROPERTY = "startLine";
		private static final String ENTITY_END_LINE_PROPERTY = "endLine";
		private static final String ENTITY_START_TOKENS_PROPERTY = "startTokenTexts";

		@JsonProperty(ENTITY_NAME_PROPERTY)
		private final @Nullable String name;
		@JsonProperty(ENTITY_SUBTYPE_PROPERTY)
		private final String subtype;

		/**
		 * Texts of the entity's own start tokens, kept in token order.
		 */
		@JsonProperty(ENTITY_START_TOKENS_PROPERTY)
		private final List<String> startTokenTexts;
		@JsonProperty(ENTITY_START_OFFSET_PROPERTY)
		private final int startOffset;
		@JsonProperty(ENTITY_END_OFFSET_PROPERTY)
		private final int endOffset;

		@JsonProperty(ENTITY_START_LINE_PROPERTY)
		private final int startLine;

		@JsonProperty(ENTITY_END_LINE_PROPERTY)
		private final int endLine;

		/**
		 * Rejects a null subtype or token list; offsets and lines are stored without checks, so a
		 * start after its end is not caught.
		 */
		@JsonCreator
		public ReferencedShallowEntity(
				@JsonProperty(ENTITY_NAME_PROPERTY) @Nullable String name,
				@JsonProperty(ENTITY_SUBTYPE_PROPERTY) String subtype,
				@JsonProperty(ENTITY_START_TOKENS_PROPERTY) List<String> startTokenTexts,
				@JsonProperty(ENTITY_START_OFFSET_PROPERTY) int startOffset,
				@JsonProperty(ENTITY_END_OFFSET_PROPERTY) int endOffset,
				@JsonProperty(ENTITY_START_LINE_PROPERTY) int startLine,
				@JsonProperty(ENTITY_END_LINE_PROPERTY) int endLine) {
			Preconditions.checkNotNull(subtype);
			Preconditions.checkNotNull(startTokenTexts);
			this.name = name;
			this.subtype = subtype;
			this.startTokenTexts = startTokenTexts;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.startLine = startLine;
			this.endLine = endLine;
		}

		/**
		 * Test shortcut with an empty subtype, no start tokens, and all offsets and lines zero.
		 */
		@VisibleForTesting
		public ReferencedShallowEntity(String name) {
			this(name, "", Collections.emptyList(), 0, 0, 0, 0);
		}

		/**
		 * Copies the entity's fields, capitalizing its subtype (so "method" is stored as "Method")
		 * and reducing each own start token to its text.
		 */
		public static ReferencedShallowEntity fromShallowEntity(ShallowEntity entity) {
			return new ReferencedShallowEntity(entity.getName(), StringUtils.capitalize(entity.getSubtype()),
					entity.ownStartTokens().stream().map(IToken::getText).collect(Collectors.toList()),
					entity.getStartOffset(), entity.getEndOffset(), entity.getStartLine(), entity.getEndLine());
		}

		public @Nullable String getName() {
			return name;
		}

		public String getSubtype() {
			return subtype;
		}

		public int getStartOffset() {
			return startOffset;
		}

		public int getEndOffset() {
			return endOffset;
		}

		public int getStartLine() {
			return startLine;
		}

		public int getEndLine() {
			return endLine;
		}

		public List<String> getStartTokenTexts() {
			return startTokenTexts;
		}

		/**
		 * All seven fields take part in equality and hashing, including lines and token texts.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ReferencedShallowEntity that = (ReferencedShallowEntity) o;
			return startOffset == that.startOffset &&
					endOffset == that.endOffset &&
					startLine == that.startLine &&
					endLine == that.endLine &&
					Objects.equals(name, that.name) &&
					Objects.equals(subtype, that.subtype) &&
					Objects.equals(startTokenTexts, that.startTokenTexts);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, subtype, startTokenTexts, startOffset, endOffset, startLine, endLine);
		}

		/**
		 * Orders by name with nulls first, then subtype, start offset and end offset; lines and
		 * token texts are not compared.
		 */
		@Override
		public int compareTo(ReferencedShallowEntity other) {
			return Comparator.comparing(ReferencedShallowEntity::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
					.thenComparing(ReferencedShallowEntity::getSubtype)
					.thenComparing(ReferencedShallowEntity::getStartOffset)
					.thenComparing(ReferencedShallowEntity::getEndOffset)
					.compare(this, other);
		}
	}

}
