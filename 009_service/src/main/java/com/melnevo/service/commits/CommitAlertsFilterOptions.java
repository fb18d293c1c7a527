/*
 * Bundles the query parameters that narrow commit alerts: a uniform path, which may be an
 * architecture path, plus optional include and exclude Ant pattern lists.
 */
package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class CommitAlertsFilterOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	@Parameter(description = "Uniform path to retrieve data for. Can be an architecture path.", allowEmptyValue = true)
	@DefaultValue("")
	@QueryParam("uniform-path")
	private UniformPath uniformPath;

	/**
	 * Stays null when the parameter is absent. CommitAlertsService passes it on unchanged, whereas
	 * a null excluded list is replaced by an empty one there.
	 */
	@QueryParam("included-paths")
	@Parameter(description = "If this parameter is given, only alerts whose uniform path matches one of the given Ant patterns are returned.")
	private @Nullable List<String> includedPaths;

	@QueryParam("excluded-paths")
	@Parameter(description = "If this parameter is given, only alerts whose uniform path does not match one of the given Ant patterns are returned.")
	private @Nullable List<String> excludedPaths;

	public @Nullable List<String> getExcludedPaths() {
		return excludedPaths;
	}

	public @Nullable List<String> getIncludedPaths() {
		return includedPaths;
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}
}
