package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contains the users resolved by Melnevo for the spec item specific user fields of a given spec item,
 * beside the assignee and author that the {@link com.melnevo.index.issues.model.IssueUserResolution}
 * carries.
 *
 * @param resolvedAdditionalAssignees The additional assignees of the spec item that resolved to a
 *                                    Melnevo user. Aliases without a Melnevo user are left out, so
 *                                    this list can be shorter than the spec item's additional
 *                                    assignees.
 */
public record SpecItemUserResolution(
		@JsonProperty("resolvedAdditionalAssignees") @NonNull List<@NonNull User> resolvedAdditionalAssignees) {

	/**
	 * Jackson creator; the list is copied so that the resolution cannot change afterwards.
	 */
	@JsonCreator
	public SpecItemUserResolution {
		resolvedAdditionalAssignees = List.copyOf(resolvedAdditionalAssignees);
	}

	/**
	 * The resolved additional assignees, under their JSON name.
	 */
	@Override
	@JsonProperty("resolvedAdditionalAssignees")
	public @NonNull List<@NonNull User> resolvedAdditionalAssignees() {
		return resolvedAdditionalAssignees;
	}
}
