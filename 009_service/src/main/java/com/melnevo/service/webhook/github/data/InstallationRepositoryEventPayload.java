package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.Installation;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents the payload of a GitHub webhook event when a GitHub app was installed on or removed from a repository.
 *
 * @param addedRepositories   New repositories that the GitHub app was installed on with this action.
 * @param removedRepositories Existing repositories that the GitHub app was removed from.
 */
public record InstallationRepositoryEventPayload(@JsonProperty("action") String action,
												 @JsonProperty("installation") Installation installation,
												 @JsonProperty("repositories_added") UpdatedRepositoryPayload[] addedRepositories,
												 @JsonProperty("repositories_removed") UpdatedRepositoryPayload[] removedRepositories) {
	/**
	 * @return The full name of the newly added repositories.
	 */
	public List<String> getAddedRepositoriesFullNames() {
		// Maps each added entry to its "owner/name" style full name; result order follows the
		// payload array.
		return CollectionUtils.map(addedRepositories, UpdatedRepositoryPayload::fullName);
	}

	/**
	 * @return The full name of the removed repositories.
	 */
	public List<String> getRemovedRepositoriesFullNames() {
		// Same mapping for removals; a missing "repositories_removed" key leaves the array null,
		// so the outcome depends on how CollectionUtils.map treats null.
		return CollectionUtils.map(removedRepositories, UpdatedRepositoryPayload::fullName);
	}

	@JsonProperty("action")
	@Override
	public String action() {
		return action;
	}

	@JsonProperty("installation")
	@Override
	public Installation installation() {
		return installation;
	}

	/**
	 * JSON key differs from the component name, so this annotation carries the binding.
	 */
	@JsonProperty("repositories_added")
	@Override
	public UpdatedRepositoryPayload[] addedRepositories() {
		return addedRepositories;
	}

	@JsonProperty("repositories_removed")
	@Override
	public UpdatedRepositoryPayload[] removedRepositories() {
		return removedRepositories;
	}
}
