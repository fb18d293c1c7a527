/*
 * Captures the parts of a JGit RevCommit needed to rebuild commit history: its id, full message,
 * committer time and parent ids, which Jackson writes and reads back.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/** Serializable representation of a {@link RevCommit}. */
public class RevCommitDump {

	@JsonProperty
	public final String name;

	@JsonProperty
	public final String message;

	/** The names of this commit's parent commits. */
	@JsonProperty
	public final List<String> parentNames;

	@JsonProperty
	private final long time;

	@JsonCreator
	public RevCommitDump(
			@JsonProperty(value = "name") String name,
			@JsonProperty(value = "message") String message,
			@JsonProperty(value = "parentNames") List<String> parentNames,
			@JsonProperty(value = "time") long time) {
		this.name = name;
		this.message = message;
		this.parentNames = parentNames;
		this.time = time;
	}

	public RevCommitDump(RevCommit revCommit) {
		this.name = revCommit.getName();
		this.message = revCommit.getFullMessage();
		// The time is in epoch milliseconds and comes from the committer identity, not the author.
		this.time = revCommit.getCommitterIdent().getWhen().getTime();
		this.parentNames = new ArrayList<>();
		// Parents are stored by id only, in order, so a merge lists several names and a root
		// commit has an empty list.
		for (RevCommit parent : revCommit.getParents()) {
			parentNames.add(parent.getName());
		}
	}

	public long getTime() {
		return time;
	}
}
