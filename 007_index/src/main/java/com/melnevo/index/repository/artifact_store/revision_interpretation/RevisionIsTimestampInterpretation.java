/*
 * Converts revisions that are decimal integer timestamps into commit descriptors, scaling them to
 * milliseconds by a factor that create picks from the granularity parameter. Only "seconds" and
 * "millis" are accepted, compared case-sensitively, and anything else fails at creation. A
 * revision that is not a valid long is logged and yields an empty result instead of an exception.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interpretation where the revision is a timestamp as long
 */
/* package */ final class RevisionIsTimestampInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TIMESTAMP_SECONDS = "seconds";

	private static final String TIMESTAMP_MILLIS = "millis";

	/**
	 * Factor to multiply timestamps with to transform them to millisecond timestamps
	 */
	private final long factor;

	private RevisionIsTimestampInterpretation(long factor) {
		this.factor = factor;
	}

	@Override
	public Optional<CommitDescriptor> interpretRevisionWithBranchName(
			String revision, @NonNull String branchName
	) {
		try {
			// With seconds granularity, the revision "1700000000" becomes 1700000000000
			// milliseconds. The multiplication is not overflow-checked, so very large second
			// values wrap around.
			return Optional.of(new CommitDescriptor(branchName, Long.parseLong(revision) * factor));
		} catch (NumberFormatException e) {
			LOGGER.error("Could not parse timestamp '{}': {}", revision, e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Create a new {@link RevisionIsTimestampInterpretation} using a granularity paramater
	 */
	public static RevisionIsTimestampInterpretation create(String granularity) throws RepositoryException {
		long factor;
		// A switch on a String throws NullPointerException for a null granularity, before any case
		// is compared.
		switch (granularity) {
			case TIMESTAMP_SECONDS:
				factor = 1000;
				break;
			case TIMESTAMP_MILLIS:
				factor = 1;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + granularity + "'.");
		}
		return new RevisionIsTimestampInterpretation(factor);
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.TIMESTAMP;
	}
}
