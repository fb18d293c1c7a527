package com.melnevo.core.ai;

import com.melnevo.core.user.User;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for model parameters. Stores the metadata for the AI models: Task, task details, user and project.
 */
public abstract class ModelParametersBase {

	/** The Melnevo username. */
	private final @Nullable String user;

	/** The group IDs the user belongs to. */
	private final @Nullable List<String> groupIds;

	/** IP address from which the message originated. */
	private final @Nullable String userIpAddress;

	/** The project. */
	private final @Nullable PublicProjectId project;

	/** The task. */
	private final @NonNull EAiTask task;

	/**
	 * Optional task details for detailed grouping of usage (e.g., specific task name, category, etc.). Null if not
	 * used.
	 */
	private final @Nullable String taskDetails;

	/** Whether this request is allowed to use multiple models (i.e., allowing/using quota fallback). */
	private final boolean supportsMultipleModels;

	/**
	 * Fields are copied once from the builder, so later builder changes do not affect this
	 * instance. The group ID list is already an immutable copy made in setUser.
	 */
	protected ModelParametersBase(@NonNull BuilderBase<?> builder) {
		this.user = builder.user;
		this.groupIds = builder.groupIds;
		this.userIpAddress = builder.userIpAddress;
		this.project = builder.project;
		this.task = builder.task;
		this.taskDetails = builder.taskDetails;
		this.supportsMultipleModels = builder.supportsMultipleModels;
	}

	/**
	 * Gets the Melnevo username.
	 */
	public @Nullable String getUser() {
		return user;
	}

	/** Gets the group IDs the user belongs to. */
	public @Nullable List<String> getGroupIds() {
		return groupIds;
	}

	/**
	 * The users IP.
	 */
	public @Nullable String getUserIpAddress() {
		return userIpAddress;
	}

	/** Gets the project public ID. */
	public @Nullable PublicProjectId getProject() {
		return project;
	}

	/** Gets the task. */
	public @NonNull EAiTask getTask() {
		return task;
	}

	/** Gets the task details (for detailed grouping). */
	public @Nullable String getTaskDetails() {
		return taskDetails;
	}

	public boolean isSupportsMultipleModels() {
		return supportsMultipleModels;
	}

	/**
	 * Base builder for model parameters. Sets required fields in constructor.
	 */
	public static abstract class BuilderBase<SELF extends BuilderBase<SELF>> {

		/** The task. */
		private final @NonNull EAiTask task;

		/** The task details (for detailed grouping). */
		private @Nullable String taskDetails;

		/** The Melnevo username. */
		private @Nullable String user;

		/** The group IDs of the user. */
		private @Nullable List<String> groupIds;

		/** The remote IP address of the user. */
		private @Nullable String userIpAddress;

		/** The project. */
		private @Nullable PublicProjectId project;

		/**
		 * Quota fallback to other models is off unless a caller enables it explicitly.
		 */
		private boolean supportsMultipleModels = false;

		/**
		 * Constructor.
		 *
		 * @param task Specific task that is currently performed, required for metrics.
		 */
		protected BuilderBase(@NonNull EAiTask task) {
			// The task is the only required value. Every other field stays null unless set, and
			// consumers such as usage criteria must accept null for user, project and task
			// details.
			this.task = task;
		}

		/**
		 * Sets the task details (for detailed grouping).
		 *
		 * @param taskDetails The task details, or null if not applicable.
		 */
		public SELF setTaskDetails(@Nullable String taskDetails) {
			this.taskDetails = taskDetails;
			return self();
		}

		/**
		 * Sets the Melnevo username and group IDs of the service user making the requests.
		 *
		 * @param user     The username.
		 * @param groupIds The group IDs the user belongs to.
		 */
		public SELF setUser(String user, Collection<String> groupIds) {
			this.user = user;
			// The list is copied into an unmodifiable list, so later changes to the caller's
			// collection are not seen. List.copyOf rejects a null collection or null elements with
			// an exception.
			this.groupIds = List.copyOf(groupIds);
			return self();
		}

		/**
		 * Sets the Melnevo username and group IDs of the service user making the requests.
		 */
		public SELF setUser(User user) {
			// Takes both the name and the groups from the user, so the two always describe the
			// same account.
			return setUser(user.getUsername(), user.getGroupIds());
		}

		/**
		 * Sets the IP address of the user.
		 *
		 * @param userIpAddress The IP address.
		 */
		public SELF setUserIpAddress(@Nullable String userIpAddress) {
			this.userIpAddress = userIpAddress;
			return self();
		}

		/**
		 * Sets the project ID of the project for which the requests are made.
		 *
		 * @param publicProjectId The project ID.
		 */
		public SELF setProject(@Nullable PublicProjectId publicProjectId) {
			this.project = publicProjectId;
			return self();
		}

		/** Sets whether the request supports multiple models. */
		public SELF setSupportsMultipleModels(boolean supportsMultipleModels) {
			this.supportsMultipleModels = supportsMultipleModels;
			return self();
		}

		/**
		 * Returns this instance cast to the self type, allowing method call chaining.
		 */
		protected abstract SELF self();
	}
}
