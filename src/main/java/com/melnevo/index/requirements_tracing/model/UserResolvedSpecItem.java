package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Contains a {@link SpecItem} along with the Melnevo users resolved for it: the
 * {@link IssueUserResolution} of its assignee and author and the {@link SpecItemUserResolution} of its
 * additional assignees.
 *
 * @param issue                  The spec item.
 * @param issueUserResolution    The user resolution of the spec item's assignee and author.
 * @param specItemUserResolution The user resolution of the spec item's additional assignees.
 */
public record UserResolvedSpecItem(@JsonProperty("issue") SpecItem issue,
		@JsonProperty("issueUserResolution") IssueUserResolution issueUserResolution,
		@JsonProperty("specItemUserResolution") SpecItemUserResolution specItemUserResolution) {

	/**
	 * Jackson creator.
	 */
	@JsonCreator
	public UserResolvedSpecItem {
	}

	/**
	 * Pairs the spec items and both resolutions by index, so all three lists must have the same size
	 * and order, e.g. spec item 2 gets resolutions 2. A size mismatch fails the assertion. A null spec
	 * item (one that was not found) gives null in its place.
	 */
	public static List<@Nullable UserResolvedSpecItem> of(List<? extends @Nullable SpecItem> specItems,
			List<@Nullable IssueUserResolution> issueUserResolutions,
			List<@Nullable SpecItemUserResolution> specItemUserResolutions) {
		CCSMAssert.isTrue(specItems.size() == issueUserResolutions.size()
				&& issueUserResolutions.size() == specItemUserResolutions.size(),
				"list of spec items and user resolutions need to be of the same size");
		List<@Nullable UserResolvedSpecItem> resolvedSpecItems = new ArrayList<>();
		for (int i = 0; i < specItems.size(); i++) {
			SpecItem specItem = specItems.get(i);
			if (specItem == null) {
				resolvedSpecItems.add(null);
				continue;
			}
			resolvedSpecItems.add(
					new UserResolvedSpecItem(specItem, issueUserResolutions.get(i), specItemUserResolutions.get(i)));
		}
		return resolvedSpecItems;
	}

	/**
	 * The spec item, under its JSON name.
	 */
	@Override
	@JsonProperty("issue")
	public SpecItem issue() {
		return issue;
	}

	/**
	 * The resolution of assignee and author, under its JSON name.
	 */
	@Override
	@JsonProperty("issueUserResolution")
	public IssueUserResolution issueUserResolution() {
		return issueUserResolution;
	}

	/**
	 * The resolution of the additional assignees, under its JSON name.
	 */
	@Override
	@JsonProperty("specItemUserResolution")
	public SpecItemUserResolution specItemUserResolution() {
		return specItemUserResolution;
	}
}
