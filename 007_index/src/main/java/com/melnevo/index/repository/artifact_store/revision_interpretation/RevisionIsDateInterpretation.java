/*
 * Turns revisions that are date strings into commit descriptors, using a SimpleDateFormat built
 * from the descriptor parameter by create, the only way to construct an instance. An invalid
 * pattern fails at creation with a RepositoryException. A revision that does not parse is logged
 * and yields an empty result. The parsed date becomes the descriptor's millisecond timestamp,
 * paired with the caller's branch name.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interpretation where the revision is a date-timestamp matching the given date format
 */
/* package */ final class RevisionIsDateInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SimpleDateFormat dateFormat;

	private RevisionIsDateInterpretation(SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	protected Optional<CommitDescriptor> interpretRevisionWithBranchName(
			String revision, @NonNull String branchName
	) {
		try {
			// DateFormat.parse may ignore trailing text after a match, and the instant is taken in
			// the JVM's default time zone unless the pattern includes a zone.
			return Optional.of(new CommitDescriptor(
					branchName, dateFormat.parse(revision).getTime()
			));
		} catch (ParseException e) {
			LOGGER.error("Could not parse date '{}': {}", revision, e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Creates a new revision interpretation using SimpleDateFormat. Throws a {@link RepositoryException} if the
	 * given format is invalid.
	 */
	public static RevisionIsDateInterpretation create(String dateFormat) throws RepositoryException {
		try {
			// The SimpleDateFormat constructor throws IllegalArgumentException for a malformed
			// pattern, and this wraps it so callers see a RepositoryException.
			return new RevisionIsDateInterpretation(new SimpleDateFormat(dateFormat));
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Invalid date format '" + dateFormat + "': " + e.getMessage(), e);
		}
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.DATE;
	}
}
