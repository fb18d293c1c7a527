package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * User batch operation to perform multiple operations.
 */
public class UserBatchOperation {

	/** List of usernames to delete. */
	@JsonProperty("usersToDelete")
	public final List<String> usersToDelete;

	/**
	 * Jackson binds the "usersToDelete" field of the request body here. The list is stored as
	 * given, with no copy and no null check.
	 */
	@JsonCreator
	public UserBatchOperation(@JsonProperty("usersToDelete") List<String> usersToDelete) {
		this.usersToDelete = usersToDelete;
	}

}
