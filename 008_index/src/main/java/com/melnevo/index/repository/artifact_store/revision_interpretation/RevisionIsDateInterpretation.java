/*
 * Reads a revision string as a date in a configured SimpleDateFormat pattern and uses the parsed
 * instant, in milliseconds, as the commit time on the caller's branch. The pattern is checked once
 * in create. Strings that cannot be parsed give an Unresolvable result instead of an exception.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

final class RevisionIsDateInterpretation extends BranchNameDependentRevisionInterpretationBase {
    private static final Logger LOGGER = LogManager.getLogger();
    private final SimpleDateFormat dateFormat;

    private RevisionIsDateInterpretation(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    protected CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
        try {
            // getTime gives milliseconds since the epoch, which is the timestamp stored in the
            // commit descriptor.
            return new CommitResolutionResult.ContentReady(new CommitDescriptor(branchName, this.dateFormat.parse(revision).getTime()));
        } catch (ParseException e) {
            LOGGER.error("Could not parse date '{}': {}", revision, e.getMessage(), e);
            // The parse failure is logged with its cause, and callers get an Unresolvable result
            // rather than an exception.
            return new CommitResolutionResult.Unresolvable("'%s' is not a valid date for the configured format".formatted(revision));
        }
    }

    public static RevisionIsDateInterpretation create(String dateFormat) throws RepositoryException {
        try {
            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException, which is turned into a RepositoryException at setup time.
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
