package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A (potential) critical change that was found in a merge request by the {@link MergeRequestCriticalChangeMatcher}. The reported location can either be the
 * complete file or, if a method name was provided, only a specific method.
 */
@IndexValueClass
public final class MergeRequestCriticalChangeLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final UniformPath uniformFilePath;
	private final String methodName;
	private final int methodStartOffset;
	private final int methodEndOffset;
	/** Line numbers are -1 unless they were set via {@link #setMethodLineRange(LineOffsetConverter)}. **/
	private int methodStartLine = -1;
	private int methodEndLine = -1;

	/**
	 * Origin path of the critical change. Points to the file that got moved to
	 * {@link MergeRequestCriticalChangeLocation#uniformFilePath}. Will be {@code null} if the file wasn't moved.
	 */
	private final @Nullable UniformPath originPath;


	/** Creates a location without an origin path. */
	private MergeRequestCriticalChangeLocation(@JsonProperty("uniformFilePath") UniformPath uniformFilePath,
											   @JsonProperty("methodName") String methodName, @JsonProperty("methodStartOffset") int methodStartOffset,
											   @JsonProperty("methodEndOffset") int methodEndOffset) {
		// Delegates with a null origin path, which marks a file that was not moved.
		this(uniformFilePath, methodName, methodStartOffset, methodEndOffset, null);
	}

	/**
	 * Jackson uses this constructor, so each parameter name must match its JSON property; the line
	 * numbers are not restored from JSON and come back as -1.
	 */
	@JsonCreator
	private MergeRequestCriticalChangeLocation(@JsonProperty("uniformFilePath") UniformPath uniformFilePath,
											   @JsonProperty("methodName") String methodName, @JsonProperty("methodStartOffset") int methodStartOffset,
											   @JsonProperty("methodEndOffset") int methodEndOffset,
											   @JsonProperty("originPath") @Nullable UniformPath originPath) {
		this.uniformFilePath = uniformFilePath;
		this.methodName = methodName;
		this.methodStartOffset = methodStartOffset;
		this.methodEndOffset = methodEndOffset;
		this.originPath = originPath;
	}

	@JsonGetter("isMethodLocation")
	public boolean isMethodLocation() {
		// A null method name is the only marker for a whole-file location; file locations also
		// carry offsets of -1.
		return methodName != null;
	}

	/**
	 * Returns the file and method name combined with an ellipsis, if the location is a method, only the file name
	 * otherwise.
	 */
	@JsonGetter("fullLocationName")
	public String getFullLocationName() {
		if (methodName != null) {
			// Example: path "src/A.java" with method "run" gives "src/A.java#run(…)".
			return uniformFilePath.toString() + "#" + methodName + "(…)";
		}
		return uniformFilePath.toString();
	}

	/**
	 * Returns the uniform path of the file containing the location.
	 */
	public UniformPath getUniformFilePath() {
		return uniformFilePath;
	}

	public @Nullable UniformPath getOriginPath() {
		return originPath;
	}

	public String getMethodName() {
		return methodName;
	}

	/** Creates a new instance pointing to the full file. */
	public static MergeRequestCriticalChangeLocation forChangedFile(UniformPath uniformFilePath) {
		// Offsets of -1 mean "no method region"; equals and hashCode include them, so two
		// whole-file locations for the same path are equal.
		return new MergeRequestCriticalChangeLocation(uniformFilePath, null, -1, -1);
	}

	public static MergeRequestCriticalChangeLocation forChangedFile(UniformPath uniformFilePath,
																	@Nullable UniformPath originPath) {
		return new MergeRequestCriticalChangeLocation(uniformFilePath, null, -1, -1, originPath);
	}

	/** Creates a new instance pointing to the method in the given file. */
	public static MergeRequestCriticalChangeLocation forChangedMethod(MergeRequestChangedMethod changedMethod,
																	  @Nullable UniformPath originPath) {
		return forChangedMethod(changedMethod.getFilePath(), changedMethod.methodName(), changedMethod.location().getRegion().getStart(), changedMethod.location().getRegion().getEnd(), originPath);
	}

	/** Creates a new instance pointing to the method in the given file. */
	public static MergeRequestCriticalChangeLocation forChangedMethod(UniformPath uniformFilePath, String methodName, int methodStartOffset, int methodEndOffset, @Nullable UniformPath originPath) {
		return new MergeRequestCriticalChangeLocation(uniformFilePath, methodName, methodStartOffset, methodEndOffset, originPath);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MergeRequestCriticalChangeLocation that) {
			// Line numbers are left out on purpose of equality, so a location compares the same
			// before and after setMethodLineRange.
			return methodStartOffset == that.methodStartOffset && methodEndOffset == that.methodEndOffset && Objects.equals(uniformFilePath, that.uniformFilePath) && Objects.equals(methodName, that.methodName) && Objects.equals(originPath, that.originPath);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformFilePath, methodName, methodStartOffset, methodEndOffset, originPath);
	}

	@Override
	public String toString() {
		return getFullLocationName();
	}

	public int getMethodStartOffset() {
		return methodStartOffset;
	}

	public int getMethodEndOffset() {
		return methodEndOffset;
	}

	/**
	 * Called after construction for method locations.
	 *
	 * <p>
	 * Converts the {@code methodStartOffset} and {@code methodEndOffset} into line numbers by looking up the line of each offset in
	 * the given {@link LineOffsetConverter}.
	 */
	public void setMethodLineRange(LineOffsetConverter lineOffsetConverter) {
		// Both offsets are resolved with the same converter; it must belong to the file of
		// uniformFilePath, or the lines refer to another file.
		methodStartLine = lineOffsetConverter.getLine(methodStartOffset);
		methodEndLine = lineOffsetConverter.getLine(methodEndOffset);
	}

	public int getMethodStartLine() {
		return methodStartLine;
	}

	public int getMethodEndLine() {
		return methodEndLine;
	}
}
