/*
 * Reads a revision string as a numeric epoch timestamp and scales it to milliseconds for a commit
 * on the caller's branch. The granularity parameter chosen in create fixes the scale factor once
 * per instance. Non-numeric revisions are logged and reported as Unresolvable.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jspecify.annotations.NonNull;

final class RevisionIsTimestampInterpretation extends BranchNameDependentRevisionInterpretationBase {
    private final static Logger LOGGER = LogManager.getLogger();

    private final static String TIMESTAMP_SECONDS = "seconds";
    private final static String TIMESTAMP_MILLIS = "millis";

    /**
     * The multiplier that turns the parsed number into milliseconds: 1 for millis and 1000 for
     * seconds.
     */
    private final long factor;

    private RevisionIsTimestampInterpretation(long factor) {
        this.factor = factor;
    }

    @Override
    public CommitResolutionResult interpretRevisionWithBranchName(String revision, @NonNull String branchName) {
        try {
            // For example, revision "1700" with the seconds granularity gives 1700 * 1000 =
            // 1700000 milliseconds.
            return new CommitResolutionResult.ContentReady(new CommitDescriptor(branchName, Long.parseLong(revision) * this.factor));
        } catch (NumberFormatException e) {
            LOGGER.atWarn().withThrowable(e).log("Could not parse timestamp '{}'.", revision);
            // Text that Long.parseLong rejects, such as "12a" or an empty string, gives an
            // Unresolvable result rather than an exception.
            return new CommitResolutionResult.Unresolvable("'%s' is not a valid numeric timestamp".formatted(revision));
        }
    }

    public static RevisionIsTimestampInterpretation create(String granularity) throws RepositoryException {
        // The match is exact and case-sensitive, so only "seconds" and "millis" are accepted. Any
        // other value, including an empty one, fails here.
        var factor = switch (granularity) {
            case TIMESTAMP_MILLIS -> 1L;
            case TIMESTAMP_SECONDS -> 1000L;
            default -> throw new RepositoryException("Invalid timestamp parameter '%s'.".formatted(granularity));
        };
        return new RevisionIsTimestampInterpretation(factor);
    }

    @Override
    public ERevisionType getRevisionType() {
        return ERevisionType.TIMESTAMP;
    }
}
