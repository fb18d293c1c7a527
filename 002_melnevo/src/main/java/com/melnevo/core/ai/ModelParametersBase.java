package com.melnevo.core.ai;

import com.melnevo.core.user.User;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Shared base for model parameter records used in {@link IAiModelProvider}.
 * Contains the metadata for model resolution (user, project, task).
 */

public abstract class ModelParametersBase {

	/**
	 * The user if there is a user context, otherwise <code>null</code>.
	 */
	private final @Nullable String user;

	/**
	 * The group IDs of the user if there is a user context, otherwise <code>null</code>.
	 */
	private final @Nullable List<String> groupIds;

	/**
	 * The IP address of the user if there is a user context, otherwise <code>null</code>.
	 */
	private final @Nullable String userIpAddress;

	/**
	 * The project associated with the call, if applicable.
	 */
	private final @Nullable String project;

	/**
	 * The task for which the model is requested.
	 */
	private final @NonNull EAiTask task;

	/**
	 * Copies the builder state, so changing the builder afterwards does not affect instances
	 * already built.
	 */
	protected ModelParametersBase(@NonNull BuilderBase<?> builder) {
		this.user = builder.user;
		this.groupIds = builder.groupIds;
		this.userIpAddress = builder.userIpAddress;
		this.project = builder.project;
		this.task = builder.task;
	}

	/**
	 * The user if there is a user context, otherwise <code>null</code>.
	 */
	public @Nullable String getUser() {
		return this.user;
	}

	/**
	 * @return The group IDs of the user if there is a user context, otherwise <code>null</code>.
	 */
	public @Nullable List<String> getGroupIds() {
		return this.groupIds;
	}

	/**
	 * @return The IP address of the user if there is a user context, otherwise <code>null</code>.
	 */
	public @Nullable String getUserIpAddress() {
		return this.userIpAddress;
	}

	/**
	 * @return The project associated with the call, if applicable.
	 */
	public @Nullable String getProject() {
		return this.project;
	}

	/**
	 * @return The task for which the model is requested.
	 */
	public @NonNull EAiTask getTask() {
		return this.task;
	}

	/** Builder for {@link ModelParametersBase}. */
	public static abstract class BuilderBase<SELF extends BuilderBase<SELF>> {

		private final @NonNull EAiTask task;
		private @Nullable String user;
		private @Nullable List<String> groupIds;
		private @Nullable String userIpAddress;
		private @Nullable String project;

		protected BuilderBase(@NonNull EAiTask task) {
			this.task = task;
		}

    /**
     * @return sets the user to a given username and a collection of group IDs.
     */
		public SELF setUser(String user, Collection<String> groupIds) {
			this.user = user;
			// Stores an immutable copy, so later changes to the caller's collection are not seen.
			// A null collection or null element throws NullPointerException.
			this.groupIds = List.copyOf(groupIds);
			return this.self();
		}

    /**
     * Copies the username and group IDs from a {@link User} object.
     * @return the builder.
     */
    public SELF setUser(User user) {
      // A null user throws NullPointerException here.
      return this.setUser(user.getUsername(), user.getGroupIds());
    }

		/** @return sets a user IP address. */
		public SELF setUserIpAddress(@Nullable String userIpAddress) {
			this.userIpAddress = userIpAddress;
			return this.self();
		}

		/** @return sets a project */
		public SELF setProject(@Nullable String project) {
			this.project = project;
			return this.self();
		}

		/**
		 * Returns the concrete builder so that chained setters keep the subclass type.
		 */
		protected abstract SELF self();
	}
}
