/*
 * Gathers the arguments for a user-resolved method history entry step by step. The required values
 * come through the constructor. The optional origin, test partition, test origin commit and
 * extern-branch entries are set through setters that return the builder, so calls can be chained.
 * build then creates the entry with an alias lookup supplied only at that point. Optional values
 * that were never set are passed on as null.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

public class UserResolvedMethodHistoryEntryBuilder {
	private final CommitDescriptor commit;
	private final String uniformPath;
	private OffsetBasedRegion offsetRegion;
	private final LineBasedRegion lineRegion;
	private final String methodName;
	private RepositoryLogEntry repositoryLog;
	private final EMethodChangeType methodChangeType;
	/**
	 * These optional values start as null and stay null unless their setter is called before
	 * build.
	 */
	private String testPartition = null;
	private String originPath = null;
	private String originMethodName = null;
	private CommitDescriptor testOriginCommit = null;
	/**
	 * Starts empty and only grows. Entries keep the order in which they were added.
	 */
	private final List<MethodHistoryEntry> externBranchMethodHistoryEntries = new ArrayList<>();

	/**
	 * Stores the required values as given, with no checks. repositoryLog is marked NonNull for the
	 * nullness checker.
	 */
	public UserResolvedMethodHistoryEntryBuilder(
			CommitDescriptor commit,
			String uniformPath,
			OffsetBasedRegion offsetRegion,
			LineBasedRegion lineRegion,
			String methodName,
			@NonNull RepositoryLogEntry repositoryLog,
			EMethodChangeType methodChangeType
	) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.lineRegion = lineRegion;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
		this.offsetRegion = offsetRegion;
	}

	public UserResolvedMethodHistoryEntryBuilder setOriginPath(String originPath) {
		this.originPath = originPath;
		return this;
	}

	public UserResolvedMethodHistoryEntryBuilder setOriginMethodName(String originMethodName) {
		this.originMethodName = originMethodName;
		return this;
	}

	public UserResolvedMethodHistoryEntryBuilder setTestPartition(String testPartition) {
		this.testPartition = testPartition;
		return this;
	}

	public UserResolvedMethodHistoryEntryBuilder setTestOriginCommit(CommitDescriptor testOriginCommit) {
		this.testOriginCommit = testOriginCommit;
		return this;
	}

	/**
	 * Appends a single entry per call. Adding the same entry twice keeps both copies.
	 */
	public UserResolvedMethodHistoryEntryBuilder addExternBranchMethodHistoryEntry(
			MethodHistoryEntry externBranchMethodHistoryEntries
	) {
		this.externBranchMethodHistoryEntries.add(externBranchMethodHistoryEntries);
		return this;
	}

	/**
	 * Each call creates a new entry and resolves the author with the lookup passed in. Calling
	 * build twice with different lookups can therefore give different resolved users.
	 */
	public UserResolvedMethodHistoryEntry build(UserAliasLookup userAliasLookup) {
		return new UserResolvedMethodHistoryEntry(commit, uniformPath, offsetRegion, lineRegion, methodName,
				repositoryLog, methodChangeType, originPath, originMethodName, testPartition, testOriginCommit,
				externBranchMethodHistoryEntries, userAliasLookup);
	}
}
