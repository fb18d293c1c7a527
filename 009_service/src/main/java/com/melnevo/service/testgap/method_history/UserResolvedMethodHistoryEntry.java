/*
 * Extends a method history entry with the user resolved from its author. There are two ways to
 * build one. One builds from index data and looks the author up through an alias lookup. The other
 * is Jackson's creator, which rebuilds an entry from JSON and takes the stored resolved user as
 * given. In both, every other value is passed to the superclass constructor, and this class keeps
 * only the resolved user.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Extension of {@link MethodHistoryEntry} that additionally holds the user resolved from the author. */
public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

	/**
	 * One constant names both the field's JSON property and the creator parameter, so writing and
	 * reading use the same key.
	 */
	private static final String RESOLVED_AUTHOR_PROPERTY = "resolvedAuthor";

	/** The user resolved from the author. */
	@JsonProperty(RESOLVED_AUTHOR_PROPERTY)
	private final @Nullable User resolvedAuthor;

	/**
	 * Builds an entry from index data, splitting the line region into the start and end lines the
	 * superclass expects.
	 */
	public UserResolvedMethodHistoryEntry(
			CommitDescriptor commit,
			String uniformPath,
			OffsetBasedRegion region,
			LineBasedRegion lineRegion,
			String methodName,
			RepositoryLogEntry repositoryLog,
			EMethodChangeType methodChangeType,
			String originPath,
			String originMethodName,
			String testPartition,
			CommitDescriptor testOriginCommit,
			List<MethodHistoryEntry> externBranchMethodHistoryEntries,
			UserAliasLookup userAliasLookup
	) {
		// This runs before the lookup below, which reads the inherited author field.
		super(commit, uniformPath, region, lineRegion.getStart(), lineRegion.getEnd(), methodName, repositoryLog,
				methodChangeType, originPath, originMethodName, testPartition, testOriginCommit,
				externBranchMethodHistoryEntries);
		// If the lookup finds no user, orElse(null) stores null rather than failing, which is why
		// the field is Nullable.
		this.resolvedAuthor = userAliasLookup.resolveUser(this.author).orElse(null);
	}

	/**
	 * Jackson rebuilds the entry from flat properties. A missing resolvedAuthor property arrives
	 * as null.
	 */
	@JsonCreator
	public UserResolvedMethodHistoryEntry(
			@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("startOffset") int startOffset,
			@JsonProperty("endOffset") int endOffset,
			@JsonProperty("startLine") int startLine,
			@JsonProperty("endLine") int endLine,
			@JsonProperty("methodName") String methodName,
			@JsonProperty("author") String author,
			@JsonProperty("message") String message,
			@JsonProperty("revision") String revision,
			@JsonProperty("repositoryIdentifier") String repositoryIdentifier,
			@JsonProperty("methodChangeType") EMethodChangeType methodChangeType,
			@JsonProperty("originPath") String originPath,
			@JsonProperty("originMethodName") String originMethodName,
			@JsonProperty("testPartition") String testPartition,
			@JsonProperty("testOriginCommit") CommitDescriptor testOriginCommit,
			@JsonProperty("externBranchMethodHistoryEntries")
			List<MethodHistoryEntry> externBranchMethodHistoryEntries,
			@JsonProperty(RESOLVED_AUTHOR_PROPERTY) @Nullable User resolvedAuthor
	) {
		super(commit, uniformPath, startOffset, endOffset, startLine, endLine, methodName, author, message, revision,
				repositoryIdentifier, methodChangeType, originPath, originMethodName, testPartition, testOriginCommit,
				externBranchMethodHistoryEntries);
		// The stored user is kept as read. No alias lookup runs on this path, so it is not
		// resolved again.
		this.resolvedAuthor = resolvedAuthor;
	}

}
