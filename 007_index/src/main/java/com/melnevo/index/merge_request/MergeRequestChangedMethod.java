package com.melnevo.index.merge_request;

import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Represents a single method that has changed in the merge request. */
public record MergeRequestChangedMethod(String methodName, MethodLocation location) implements Serializable {

	/**
	 * Delegates to the location, so a null location fails here with a NullPointerException.
	 */
	public UniformPath getFilePath() {
		return UniformPath.parse(location.getUniformPath());
	}
}
