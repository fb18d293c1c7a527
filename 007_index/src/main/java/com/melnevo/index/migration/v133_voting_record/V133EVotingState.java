/*
 * Local copy of the stored voting states, used when deserializing and reserializing records.
 */
package com.melnevo.index.migration.v133_voting_record;

public enum V133EVotingState {
	VOTED, SKIPPED, ERROR, VOTED_POSITIVE, VOTED_NEGATIVE, UNVOTED;
}
