/*
 * Binds the t1, t2, max-milliseconds and uniform-path query parameters and turns them into a
 * resolved TimeRange. resolve leaves the handling of missing values to TimeRange.resolveTimeRange
 * and then rejects ranges whose end lies before their start. Callers therefore get either a
 * forward range or a BadRequestException. TimeRange's own error message reuses the parameter-name
 * constants.
 */
package com.melnevo.service.base;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Options to bundle together query options to get data for certain a certain period of time.
 */
public class TimeRangeResourceServiceQueryOptions {

	/** The parameter name of the first timestamp */
	public static final String FIRST_TIMESTAMP_PARAMETER_NAME = "t1";

	/** The parameter name of the second timestamp */
	public static final String SECOND_TIMESTAMP_PARAMETER_NAME = "t2";

	/** Parameter description of the first timestamp */
	public static final String FIRST_TIMESTAMP_PARAMETER_DESCRIPTION = "Range start timestamp";

	/** Parameter description of the second timestamp */
	public static final String SECOND_TIMESTAMP_PARAMETER_DESCRIPTION = "Range end timestamp";

	/** The parameter name of the length */
	public static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	@Parameter(description = FIRST_TIMESTAMP_PARAMETER_DESCRIPTION)
	@QueryParam(FIRST_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor start;

	@Parameter(description = SECOND_TIMESTAMP_PARAMETER_DESCRIPTION)
	@QueryParam(SECOND_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor end;

	/**
	 * -1 marks an absent length, because TimeRange.resolveTimeRange treats any negative value as
	 * missing and then requires t1 instead.
	 */
	@Parameter(description = "Range duration in milliseconds")
	@QueryParam(LENGTH_PARAMETER_NAME)
	@DefaultValue("-1")
	private long length;

	/**
	 * resolve does not use this; callers read it through getUniformPath.
	 */
	@Parameter(description = "Uniform path to retrieve data for", allowEmptyValue = true)
	@DefaultValue("")
	@QueryParam("uniform-path")
	private UniformPath uniformPath;

	/** Default constructor which does nothing. */
	public TimeRangeResourceServiceQueryOptions() {
	}

	/**
	 * Builds the options directly in code instead of through query-parameter injection.
	 */
	public TimeRangeResourceServiceQueryOptions(UnresolvedCommitDescriptor start,
			UnresolvedCommitDescriptor end, long length, UniformPath uniformPath) {
		this.start = start;
		this.end = end;
		this.length = length;
		this.uniformPath = uniformPath;
	}

	public UnresolvedCommitDescriptor getStart() {
		return start;
	}

	public UnresolvedCommitDescriptor getEnd() {
		return end;
	}

	public long getLength() {
		return length;
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}

	public TimeRange resolve(IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
		TimeRange range =
				TimeRange.resolveTimeRange(getStart(), getEnd(), getLength(), projectStorageSystemFactory);
		// When only a length is given, start is end minus a non-negative length and never fails
		// here. When t1 is given without t2, the end becomes the current time, so a t1 in the
		// future fails. Example: t1 = 5000, t2 = 3000 is rejected, while t1 = t2 passes as an
		// empty range.
		if (range.end().getTimestamp() < range.start().getTimestamp()) {
			throw new BadRequestException(SECOND_TIMESTAMP_PARAMETER_NAME + " (" + range.end().getTimestamp() +
					") must be greater or equal than " + FIRST_TIMESTAMP_PARAMETER_NAME + "(" +
					range.start().getTimestamp() + ").");
		}
		return range;
	}
}
