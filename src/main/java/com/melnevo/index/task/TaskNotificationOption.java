package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.option.user.UserOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The user-specific option which task events the user is notified about by e-mail, as a participant of the task
 * (author, assignee or commenter).
 */
@ExportToTypeScript
@Option(id = TaskNotificationOption.OPTION_ID, name = TaskNotificationOption.OPTION_NAME, type = EOptionType.USER, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class TaskNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option id. */
	public static final String OPTION_ID = "task.notification";

	/** The option name. */
	public static final String OPTION_NAME = "Task notification settings";

	/** Whether the user is notified when a task is created. */
	@JsonProperty("notifyOnTaskCreate")
	@OptionFieldDescription(name = "Notify me when a task I participate in is created")
	public boolean notifyOnTaskCreate = true;

	/** Whether the user is notified when a task is changed. */
	@JsonProperty("notifyOnTaskChange")
	@OptionFieldDescription(name = "Notify me when a task I participate in is changed")
	public boolean notifyOnTaskChange = true;

	/** Whether the user is notified when a comment is added to a task. */
	@JsonProperty("notifyOnCommentAdd")
	@OptionFieldDescription(name = "Notify me when a task I participate in is commented on")
	public boolean notifyOnCommentAdd = true;

	/** Any combination of the flags is valid. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns whether the user wants to be notified about the given event. */
	public boolean isNotificationEnabled(ETaskNotificationEvent event) {
		return switch (event) {
			case TASK_CREATE -> notifyOnTaskCreate;
			case TASK_CHANGE -> notifyOnTaskChange;
			case COMMENT_ADD -> notifyOnCommentAdd;
		};
	}

	/** Returns the option stored for the user, or the default (all notifications on) if there is none. */
	public static TaskNotificationOption getTaskNotificationOption(UserOptionIndex userOptionIndex, String userName)
			throws StorageException {
		TaskNotificationOption option = UserOptionRegistry.getInstance().getOption(userName, OPTION_ID, null,
				TaskNotificationOption.class, userOptionIndex);
		if (option == null) {
			return new TaskNotificationOption();
		}
		return option;
	}

	/** The task events that participants are notified about. */
	public enum ETaskNotificationEvent {

		/** A task was created. */
		TASK_CREATE("created", "Task created by "),

		/** A task was changed. */
		TASK_CHANGE("changed", "Task changed by "),

		/** A comment was added to a task. */
		COMMENT_ADD("commented on", "Comment added by ");

		/** The verb of the mail subject, as in "Jane Doe changed task 7". */
		private final String subjectTextSnippet;

		/** The start of the mail body, followed by the acting user's name. */
		private final String bodyTextSnippet;

		ETaskNotificationEvent(String subjectTextSnippet, String bodyTextSnippet) {
			this.subjectTextSnippet = subjectTextSnippet;
			this.bodyTextSnippet = bodyTextSnippet;
		}

		/** Returns the verb of the mail subject. */
		public String getSubjectTextSnippet() {
			return subjectTextSnippet;
		}

		/** Returns the start of the mail body, to be followed by the acting user's name. */
		public String getBodyTextSnippet() {
			return bodyTextSnippet;
		}
	}
}
