package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * A discussion containing notes (i.e. commentaries).
 */
@SuppressWarnings("unused")
public class GitLabDiscussion {

	@JsonProperty("id")
	private String id;

	@JsonProperty("notes")
	private List<GitLabNote> notes;

	public GitLabDiscussion() {
	}

	@VisibleForTesting
	public GitLabDiscussion(GitLabNote note) {
		this.notes = Collections.singletonList(note);
	}

	public String getId() {
		return id;
	}

	public List<GitLabNote> getNotes() {
		return notes;
	}

	/** Returns the ID of the first note of this discussion, or 0 if there are no notes. */
	public long getFirstNoteId() {
		// Throws if the notes array was absent in the JSON, because notes stays null then.
		if (notes.isEmpty()) {
			return 0;
		}
		return getFirstNote().getId();
	}

	public String getFirstNoteBody() {
		if (notes.isEmpty()) {
			return "";
		}
		return getFirstNote().getBody();
	}

	public GitLabNote getFirstNote() {
		return notes.getFirst();
	}

	public LocalDateTime getFirstNoteUpdatedAt() {
		if (notes.isEmpty()) {
			// LocalDateTime.MIN makes discussions without notes sort before all others by update
			// time.
			return LocalDateTime.MIN;
		}
		return getFirstNote().getUpdatedAt();
	}

	public Optional<String> getNewPath() {
		if (notes.isEmpty()) {
			return Optional.empty();
		}
		// Only notes with a position yield a path; a null position or path throws here.
		return Optional.of(getFirstNote().getPosition().getNewPath());
	}

	@Override
	public String toString() {
		return "GitLabDiscussion{" + "id='" + id + '\'' + ", notes=" + notes + '}';
	}

	/** Whether this discussion or any of its note is resolved. */
	public boolean isResolved() {
		// Resolved as soon as one note is resolved, not only when all are.
		for (GitLabNote note : notes) {
			if (note.isResolved()) {
				return true;
			}
		}
		return false;
	}
}
