package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A GitLab note position.
 */
@SuppressWarnings("unused")
public class GitLabPosition {

	public static final String POSITION_TYPE_TEXT = "text";
	public static final String POSITION_TYPE_FILE = "file";

	@JsonProperty("base_sha")
	private String baseSha;

	@JsonProperty("start_sha")
	private String startSha;

	@JsonProperty("head_sha")
	private String headSha;

	@JsonProperty("position_type")
	private String positionType;

	/**
	 * Boxed so that null can mark a line that is new and has no counterpart in the base version.
	 */
	@JsonProperty("old_line")
	private Integer oldLine;

	/**
	 * A primitive, so it reads as 0 when the position is for a whole file.
	 */
	@JsonProperty("new_line")
	private int newLine;

	@JsonProperty("new_path")
	private String newPath;

	@JsonProperty("old_path")
	private String oldPath;

	public GitLabPosition() {
	}

	/**
	 * Constructs a text Position.
	 * 
	 * @param diffRefs      The diff that the note is referring to.
	 * @param oldLine       The line of the base version, or null if commenting to a new line
	 * @param newLine       The line of the new version
	 * @param oldPath       The path of the base version. Can be null for new files.
	 * @param newPath       The path of the new version
	 */
	public GitLabPosition(GitLabDiffRefs diffRefs, @Nullable Integer oldLine, int newLine, @Nullable String oldPath,
			String newPath) {
		// The file position constructor also sets the SHAs and paths, and the type is then changed
		// from file to text.
		this(diffRefs, oldPath, newPath);
		this.newLine = newLine;
		this.oldLine = oldLine;
		this.positionType = POSITION_TYPE_TEXT;
	}

	/**
	 * Constructs a file Position.
	 * 
	 * @param diffRefs The diff that the note is referring to.
	 * @param oldPath  The path of the base version. Can be null for new files.
	 * @param newPath  The path of the new version.
	 */
	public GitLabPosition(GitLabDiffRefs diffRefs, @Nullable String oldPath, String newPath) {
		// diffRefs must not be null; all three SHAs are copied from it.
		this.baseSha = diffRefs.getBaseSha();
		this.startSha = diffRefs.getStartSha();
		this.headSha = diffRefs.getHeadSha();
		this.newPath = newPath;
		this.oldPath = oldPath;
		this.positionType = POSITION_TYPE_FILE;
	}

	public String getNewPath() {
		return newPath;
	}

	public String getPositionType() {
		return positionType;
	}

	@Override
	public String toString() {
		return "GitLabPosition{" + "baseSha='" + baseSha + '\'' + ", startSha='" + startSha + '\'' + ", headSha='"
				+ headSha + '\'' + ", positionType='" + positionType + '\'' + ", oldLine=" + oldLine + ", newLine="
				+ newLine + ", newPath='" + newPath + '\'' + ", oldPath='" + oldPath + '\'' + '}';
	}
}
