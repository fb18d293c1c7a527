package com.melnevo.index.repository.git.common.voting_info;

/** Represents a voting info that is used for merge request voting */
public interface IVotingInfo extends IAnnotationInfo {

	/**
	 * Whether the vote is positive.
	 */
	boolean isPositiveVote();

	/**
	 * Text which describes the voting in a human readable form.
	 */
	String toReadableDescription();
}
