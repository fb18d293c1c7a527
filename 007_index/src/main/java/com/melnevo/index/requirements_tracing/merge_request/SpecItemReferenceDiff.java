/*
 * Holds one code reference to a spec item as it differs between a merge base commit and a source
 * commit. It records the reference's uniform path, an optional test uniform path, the spec item id
 * and the change type. For each side it also keeps the comment line number and the shallow entity,
 * plus optional type info. Jackson reads and writes it through the property name constants below,
 * and it is also Java-serializable. Only four of the fields have getters.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issue_reference.SpecItemCodeReference.ReferencedShallowEntity;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the difference between a source commit and a merge base commit for a code reference to a spec item.
 */
@IndexValueClass
public class SpecItemReferenceDiff implements Serializable {

	/**
	 * Each constant is used both on a field and on the matching creator parameter, so renaming one
	 * changes the JSON key for writing and for reading together.
	 */
	private static final String UNIFORM_PATH_PROPERTY_NAME = "uniformPath";
	private static final String CHANGE_TYPE_PROPERTY_NAME = "changeType";
	private static final String TEST_UNIFORM_PATH_PROPERTY_NAME = "testUniformPath";
	private static final String SPEC_ITEM_ID_PROPERTY_NAME = "specItemId";
	private static final String COMMENT_LINE_NUMBER_AT_SOURCE_PROPERTY_NAME = "commentLineNumberAtSource";
	private static final String COMMENT_LINE_NUMBER_AT_MERGE_BASE_PROPERTY_NAME = "commentLineNumberAtMergeBase";
	private static final String SOURCE_COMMIT_PROPERTY_NAME = "sourceCommit";
	private static final String MERGE_BASE_COMMIT_PROPERTY_NAME = "mergeBaseCommit";
	private static final String SHALLOW_ENTITY_AT_SOURCE_PROPERTY_NAME = "shallowEntityAtSource";
	private static final String SHALLOW_ENTITY_AT_MERGE_BASE_PROPERTY_NAME = "shallowEntityAtMergeBase";
	private static final String TYPE_INFO_PROPERTY_NAME = "typeInfo";

	/**
	 * Java serialization rejects data written with a different value, so this must change whenever
	 * the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1;

	@JsonProperty(UNIFORM_PATH_PROPERTY_NAME)
	private final String uniformPath;

	@JsonProperty(CHANGE_TYPE_PROPERTY_NAME)
	private final ESpecItemCodeReferenceChangeType changeType;

	@JsonProperty(TEST_UNIFORM_PATH_PROPERTY_NAME)
	private @Nullable String testUniformPath;

	@JsonProperty(SPEC_ITEM_ID_PROPERTY_NAME)
	private final MelnevoIssueId specItemId;

	/**
	 * Boxed Integer so the line number can be absent (null), unlike a primitive int.
	 */
	@JsonProperty(COMMENT_LINE_NUMBER_AT_SOURCE_PROPERTY_NAME)
	private final @Nullable Integer commentLineNumberAtSource;

	@JsonProperty(COMMENT_LINE_NUMBER_AT_MERGE_BASE_PROPERTY_NAME)
	private final @Nullable Integer commentLineNumberAtMergeBase;

	@JsonProperty(SOURCE_COMMIT_PROPERTY_NAME)
	private final CommitDescriptor sourceCommit;

	@JsonProperty(MERGE_BASE_COMMIT_PROPERTY_NAME)
	private final CommitDescriptor mergeBaseCommit;

	/**
	 * Both shallow entities may be null, and the getters return them unchanged, so callers must
	 * handle null.
	 */
	@JsonProperty(SHALLOW_ENTITY_AT_SOURCE_PROPERTY_NAME)
	private final @Nullable ReferencedShallowEntity shallowEntityAtSource;

	@JsonProperty(SHALLOW_ENTITY_AT_MERGE_BASE_PROPERTY_NAME)
	private final @Nullable ReferencedShallowEntity shallowEntityAtMergeBase;

	@JsonProperty(TYPE_INFO_PROPERTY_NAME)
	private final @Nullable MelnevoIssueTypeInfo typeInfo;

	/**
	 * Jackson calls this constructor when deserializing and matches JSON keys to parameters by the
	 * annotated names, so parameter order need not follow field order. No argument is checked, and
	 * every field keeps exactly what was passed, including null.
	 */
	@JsonCreator
	public SpecItemReferenceDiff(@JsonProperty(UNIFORM_PATH_PROPERTY_NAME) String uniformPath,
			@JsonProperty(SPEC_ITEM_ID_PROPERTY_NAME) MelnevoIssueId specItemId,
			@JsonProperty(COMMENT_LINE_NUMBER_AT_SOURCE_PROPERTY_NAME) Integer commentLineNumberAtSource,
			@JsonProperty(COMMENT_LINE_NUMBER_AT_MERGE_BASE_PROPERTY_NAME) Integer commentLineNumberAtMergeBase,
			@JsonProperty(SOURCE_COMMIT_PROPERTY_NAME) CommitDescriptor sourceCommit,
			@JsonProperty(MERGE_BASE_COMMIT_PROPERTY_NAME) CommitDescriptor mergeBaseCommit,
			@JsonProperty(SHALLOW_ENTITY_AT_SOURCE_PROPERTY_NAME) ReferencedShallowEntity shallowEntityAtSource,
			@JsonProperty(SHALLOW_ENTITY_AT_MERGE_BASE_PROPERTY_NAME) ReferencedShallowEntity shallowEntityAtMergeBase,
			@JsonProperty(TEST_UNIFORM_PATH_PROPERTY_NAME) @Nullable String testUniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY_NAME) ESpecItemCodeReferenceChangeType changeType,
			@JsonProperty(TYPE_INFO_PROPERTY_NAME) MelnevoIssueTypeInfo typeInfo) {
		this.uniformPath = uniformPath;
		this.specItemId = specItemId;
		this.commentLineNumberAtSource = commentLineNumberAtSource;
		this.commentLineNumberAtMergeBase = commentLineNumberAtMergeBase;
		this.sourceCommit = sourceCommit;
		this.mergeBaseCommit = mergeBaseCommit;
		this.shallowEntityAtSource = shallowEntityAtSource;
		this.shallowEntityAtMergeBase = shallowEntityAtMergeBase;
		this.testUniformPath = testUniformPath;
		this.changeType = changeType;
		this.typeInfo = typeInfo;
	}

	/**
	 * The constant names are exported to TypeScript and, by Jackson's default, serialized by name,
	 * so renaming a constant breaks stored or exchanged values.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum ESpecItemCodeReferenceChangeType {
		ADDED, MODIFIED, REMOVED
	}

	public MelnevoIssueId getSpecItemId() {
		return specItemId;
	}

	/**
	 * Returns null when no shallow entity was recorded for the source commit.
	 */
	public ReferencedShallowEntity getShallowEntityAtSource() {
		return shallowEntityAtSource;
	}

	public ReferencedShallowEntity getShallowEntityAtMergeBase() {
		return shallowEntityAtMergeBase;
	}

	public ESpecItemCodeReferenceChangeType getChangeType() {
		return changeType;
	}
}
