package com.melnevo.service.base;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Holds two resolved commits; the ordering between start and end is enforced by the caller, not
 * here.
 */
public record TimeRange(CommitDescriptor start, CommitDescriptor end) {

	/**
	 * Resolves the time range for the given timestamps. If t1 is null, but maxMillis is given, t1 is derived from t2 and
	 * maxMillis. If also t2 is null, the current time is used as t2. If t1 is given, and t2 is null, the current time
	 * is used for t2.
	 *
	 * @throws StorageException if reading the commits failed.
	 * @throws BadRequestException if both t1 and maxMillis are not given.
	 */
	public static TimeRange resolveTimeRange(UnresolvedCommitDescriptor start, UnresolvedCommitDescriptor end,
											 long maxMillis,
											 IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory) throws StorageException {
		CommitDescriptor endCommit;
		CommitDescriptor startCommit;
		if (start == null) {
			// A negative length means no length was given, so without a start there is nothing to
			// derive the range from.
			if (maxMillis < 0) { // -1 is the default value
				throw new BadRequestException(
						"Either " + TimeRangeResourceServiceQueryOptions.FIRST_TIMESTAMP_PARAMETER_NAME + " or "
								+ TimeRangeResourceServiceQueryOptions.LENGTH_PARAMETER_NAME + " must be given.");
			}

			// A missing end defaults to now, with no branch name given.
			if (end == null) {
				end = new UnresolvedCommitDescriptor(null, System.currentTimeMillis());
			}

			endCommit = UnresolvedCommitDescriptorUtils.resolve(end, projectStorageSystemFactory);
			// The start keeps the end's branch; for example an end of 10000 and maxMillis 3000
			// give a start of 7000.
			startCommit = new CommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp() - maxMillis);
		} else {
			// When a start is given, maxMillis is ignored entirely.
			startCommit = UnresolvedCommitDescriptorUtils.resolve(start, projectStorageSystemFactory);

			if (end != null) {
				endCommit = UnresolvedCommitDescriptorUtils.resolve(end, projectStorageSystemFactory);
			} else {
				// A missing end becomes the current time on the start's branch.
				endCommit = new CommitDescriptor(startCommit.getBranchName(),
						System.currentTimeMillis());
			}
		}
		return new TimeRange(startCommit, endCommit);
	}
}
