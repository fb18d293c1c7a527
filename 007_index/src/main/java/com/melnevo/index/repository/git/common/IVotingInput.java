package com.melnevo.index.repository.git.common;

/**
 * Marker interface for voting inputs. All information that is needed to compute a vote must be provided by classes
 * that implement this interface.
 * <p>
 * See subclasses.
 */

public interface IVotingInput {
}
