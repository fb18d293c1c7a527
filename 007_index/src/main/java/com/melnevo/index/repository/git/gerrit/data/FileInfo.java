/*
 * Holds the per-file statistics Gerrit returns for one changed file of a revision, as in the
 * path-keyed map from getChangedFiles. Jackson fills four boxed Integer fields, so a property
 * missing from the JSON can leave its getter returning null rather than 0. Two fixed path names
 * are kept as constants beside them.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Entry containing information about a file.
 */
public class FileInfo {
	private static final String LINES_INSERTED_PROPERTY = "lines_inserted";
	private static final String LINES_DELETED_PROPERTY = "lines_deleted";
	private static final String SIZE_DELTA_PROPERTY = "size_delta";
	private static final String SIZE_PROPERTY = "size";
	/**
	 * These are path constants, not statistics; they belong to no instance and are reached only
	 * through getCommitMsg and getMergeList.
	 */
	private static final String COMMIT_MSG = "/COMMIT_MSG";
	private static final String MERGE_LIST = "/MERGE_LIST";

	@JsonProperty(LINES_INSERTED_PROPERTY)
	private final Integer linesInserted;

	@JsonProperty(LINES_DELETED_PROPERTY)
	private final Integer linesDeleted;

	@JsonProperty(SIZE_DELTA_PROPERTY)
	private final Integer sizeDelta;

	@JsonProperty(SIZE_PROPERTY)
	private final Integer size;

	@JsonCreator
	public FileInfo(@JsonProperty(LINES_INSERTED_PROPERTY) Integer linesInserted,
			@JsonProperty(LINES_DELETED_PROPERTY) Integer linesDeleted,
			@JsonProperty(SIZE_DELTA_PROPERTY) Integer sizeDelta,
			@JsonProperty(SIZE_PROPERTY) Integer size) {
		this.linesInserted = linesInserted;
		this.linesDeleted = linesDeleted;
		this.sizeDelta = sizeDelta;
		this.size = size;
	}

	public static String getCommitMsg() {
		return COMMIT_MSG;
	}

	public static String getMergeList() {
		return MERGE_LIST;
	}

	/**
	 * This and the other three getters return boxed values that may be null, so unboxing them
	 * directly can throw NullPointerException.
	 */
	public Integer getLinesInserted() {
		return this.linesInserted;
	}

	public Integer getLinesDeleted() {
		return this.linesDeleted;
	}

	public Integer getSizeDelta() {
		return this.sizeDelta;
	}

	public Integer getSize() {
		return this.size;
	}
}
