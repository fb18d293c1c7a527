/*
 * Holds a request's end and baseline commits as unresolved descriptors, filled by JAX-RS from the
 * "end" and "baseline" query parameters, by Jackson through the no-argument constructor, or
 * directly through the two-argument constructor. Callers turn each descriptor into a concrete
 * commit by passing a project storage system factory to the matching resolve method, which
 * delegates to UnresolvedCommitDescriptorUtils. Nothing resolved is kept, so each resolve call
 * does the lookup again.
 */
package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Common query options for services working with timestamp intervals
 */
public class TimeIntervalBasedServiceQueryOptions {

	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";
	/**
	 * Shown as the parameter's documentation through the Swagger annotation on the field; it
	 * matches the end description except for its opening words.
	 */
	public static final String BASELINE_TIMESTAMP_PARAMETER_DESC =
			"The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon (by default, we use the default branch)." +
					" You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to " +
					"the parent of the immediate parent and so on. In merge commits, the parent resolution considers " +
					"only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"";
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";
	public static final String END_TIMESTAMP_PARAMETER_DESC =
			"The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon (by default, we use the default branch)." +
					" You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to " +
					"the parent of the immediate parent and so on. In merge commits, the parent resolution considers " +
					"only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"";

	/**
	 * When the request omits "end", this field stays null, and the resolve and getter methods pass
	 * that null on unchanged.
	 */
	@Parameter(description = END_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(END_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor endCommit;

	@Parameter(description = BASELINE_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor baselineCommit;

	/** Required for JSON deserialization. */
	@JsonCreator
	public TimeIntervalBasedServiceQueryOptions() {
	}

	/**
	 * The NonNull annotations are static nullness hints only; this constructor stores both
	 * arguments without checking them at runtime.
	 */
	public TimeIntervalBasedServiceQueryOptions(@NonNull UnresolvedCommitDescriptor endCommit, @NonNull UnresolvedCommitDescriptor baselineCommit) {
		this.endCommit = endCommit;
		this.baselineCommit = baselineCommit;
	}

	/**
	 * Passes the factory through unchanged, so resolution reads from whatever storage system that
	 * factory yields at call time.
	 */
	public CommitDescriptor resolveEndCommit(IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(endCommit, projectStorageSystemFactory);
	}

	public CommitDescriptor resolveBaselineCommit(IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolve(baselineCommit, projectStorageSystemFactory);
	}

	/**
	 * Returns the descriptor as parsed, before resolution, such as a branch-prefixed timestamp
	 * with a parent suffix.
	 */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}
}
