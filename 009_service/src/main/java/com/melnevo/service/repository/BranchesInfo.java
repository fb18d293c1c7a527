package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Holds lists of branches in different categories.
 */
public class BranchesInfo {

	/**
	 * Used only to report overlaps; an overlap is logged and never rejected.
	 */
	private static final Logger LOGGER = LogManager.getLogger(BranchesInfo.class);

	@JsonProperty("liveBranches")
	private final List<String> liveBranches = new ArrayList<>();

	@JsonProperty("deletedBranches")
	private final List<String> deletedBranches = new ArrayList<>();

	@JsonProperty("anonymousBranches")
	private final List<String> anonymousBranches = new ArrayList<>();

	@JsonProperty("virtualBranches")
	private final List<String> virtualBranches = new ArrayList<>();

	/**
	 * Increased by every add call, so adding the same names twice counts them twice.
	 */
	@JsonProperty("currentBranchesCount")
	private int currentBranchesCount = 0;

	/** The tags of the branches that have at least one, by branch name. */
	@JsonProperty("branchTags")
	private final ListMap<String, String> branchTags = new ListMap<>();

	/** Adds the given names to the names of live branches within the current project. */
	public void addLiveBranches(Collection<String> branches) {
		liveBranches.addAll(branches);
		// The count grows by the size of the input, not by how many names are new.
		currentBranchesCount += branches.size();
		// Runs after each add, so an overlap is logged when the second conflicting list is added,
		// whatever the order of the calls.
		verifyNoOverlaps();
	}

	/** Adds the given names to the names of deleted branches within the current project. */
	public void addDeletedBranches(Collection<String> branches) {
		deletedBranches.addAll(branches);
		currentBranchesCount += branches.size();
		verifyNoOverlaps();
	}

	/** Adds the given names to the names of anonymous branches within the current project. */
	public void addAnonymousBranches(Collection<String> branches) {
		anonymousBranches.addAll(branches);
		currentBranchesCount += branches.size();
		verifyNoOverlaps();
	}

	/** Adds the given names to the names of virtual branches within the current project. */
	public void addVirtualBranches(Collection<String> branches) {
		virtualBranches.addAll(branches);
		currentBranchesCount += branches.size();
		verifyNoOverlaps();
	}

	/** Checks that no overlaps between the current branches lists exist. */
	private void verifyNoOverlaps() {
		if (!CollectionUtils.intersectionSet(deletedBranches, liveBranches).isEmpty()) {
			LOGGER.error("Deleted branches has an overlap with live branches");
		}

		if (!CollectionUtils.intersectionSet(anonymousBranches, liveBranches).isEmpty()) {
			LOGGER.error("Anonymous branches has an overlap with live branches");
		}

		if (!CollectionUtils.intersectionSet(anonymousBranches, deletedBranches).isEmpty()) {
			LOGGER.error("Anonymous branches has an overlap with deleted branches");
		}

		if (!CollectionUtils.intersectionSet(virtualBranches, liveBranches).isEmpty()) {
			LOGGER.error("Virtual branches has an overlap with live branches");
		}

		if (!CollectionUtils.intersectionSet(virtualBranches, deletedBranches).isEmpty()) {
			LOGGER.error("Virtual branches has an overlap with deleted branches");
		}

		if (!CollectionUtils.intersectionSet(virtualBranches, anonymousBranches).isEmpty()) {
			LOGGER.error("Virtual branches has an overlap with anonymous branches");
		}
	}

	/** Returns the names of all live branches within the current project. */
	@SuppressWarnings("GuavaApiUsed")
	public List<String> getLiveBranches() {
		// Returns copies, so callers cannot change the lists and later adds do not show in earlier
		// results.
		return ImmutableList.copyOf(liveBranches);
	}

	/** Returns the names of all deleted branches within the current project. */
	@SuppressWarnings("GuavaApiUsed")
	public List<String> getDeletedBranches() {
		return ImmutableList.copyOf(deletedBranches);
	}

	/** Returns the names of all anonymous branches within the current project. */
	@SuppressWarnings("GuavaApiUsed")
	public List<String> getAnonymousBranches() {
		return ImmutableList.copyOf(anonymousBranches);
	}

	/** Returns the names of all virtual branches within the current project. */
	@SuppressWarnings("GuavaApiUsed")
	public List<String> getVirtualBranches() {
		return ImmutableList.copyOf(virtualBranches);
	}

	/** Returns the names of all live, deleted and anonymous branches. */
	public Set<String> getAllBranches() {
		return CollectionUtils.unionSet(liveBranches, deletedBranches, anonymousBranches);
	}

	/** Adds the given tags to the tags of the given branch. */
	public void addBranchTags(String branch, Collection<String> tags) {
		branchTags.addAll(branch, tags);
	}

	/** Returns the tags of the branches that have at least one, by branch name. */
	public ListMap<String, String> getBranchTags() {
		return branchTags;
	}

	/** Returns the number of currently listed branches. */
	public int getCurrentBranchesCount() {
		return currentBranchesCount;
	}

	/** Sorts all lists of the branches. */
	public void sortBranches() {
		// Number-aware ordering sorts for example "release-2" before "release-10". Callers must
		// call this themselves, because adds do not keep the lists sorted.
		liveBranches.sort(NumbersAwareStringComparator.INSTANCE);
		deletedBranches.sort(NumbersAwareStringComparator.INSTANCE);
		anonymousBranches.sort(NumbersAwareStringComparator.INSTANCE);
		virtualBranches.sort(NumbersAwareStringComparator.INSTANCE);
	}
}
