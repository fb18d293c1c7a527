package com.melnevo.index.task;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.task.TaskNotificationOption.ETaskNotificationEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Notifies the participants of a {@link Task} (its author, its assignee and the authors of its comments) by e-mail
 * about an event of the task. The user who caused the event is not notified, nor are participants who switched off
 * the event in their {@link TaskNotificationOption} or have no e-mail address.
 */
public class TaskChangeNotifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The task the event happened to. */
	private final Task task;

	/** The user who caused the event. */
	private final User actingUser;

	/** The global storage system, for users, options and mail settings. */
	private final GlobalStorageSystem globalStorageSystem;

	/** Constructor. */
	public TaskChangeNotifier(Task task, User actingUser, GlobalStorageSystem globalStorageSystem) {
		this.task = task;
		this.actingUser = actingUser;
		this.globalStorageSystem = globalStorageSystem;
	}

	/** Sends the mail to all participants of the task that want to be notified about the event. */
	public void sendNotificationsToParticipants(String subject, String htmlContent, ETaskNotificationEvent event)
			throws StorageException {
		List<String> recipients = getRecipients(event);
		if (recipients.isEmpty()) {
			return;
		}
		try {
			MailUtils.createMailUtils(globalStorageSystem).sendHtmlMail(recipients, subject, htmlContent,
					globalStorageSystem);
		} catch (MailUtils.MailException e) {
			LOGGER.error("Could not send notification for task {}: {}", task.getId(), e.getMessage(), e);
		}
	}

	/** Returns the e-mail addresses of the participants to notify. */
	private List<String> getRecipients(ETaskNotificationEvent event) throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		UserOptionIndex userOptionIndex = globalStorageSystem.openGlobalIndex(UserOptionIndex.class);
		List<String> recipients = new ArrayList<>();
		for (String username : getParticipants()) {
			if (username.equals(actingUser.getUsername())) {
				continue;
			}
			User user = userIndex.getUser(username);
			if (user == null || StringUtils.isEmpty(user.getEmailAddress())) {
				continue;
			}
			if (TaskNotificationOption.getTaskNotificationOption(userOptionIndex, username)
					.isNotificationEnabled(event)) {
				recipients.add(user.getEmailAddress());
			}
		}
		return recipients;
	}

	/** Returns the user names of the task's author, assignee and commenters, without duplicates. */
	private Set<String> getParticipants() {
		Set<String> participants = new LinkedHashSet<>();
		addIfNotEmpty(participants, task.getAuthor());
		addIfNotEmpty(participants, task.getAssignee());
		if (task.getComments() != null) {
			for (Task.Comment comment : task.getComments()) {
				addIfNotEmpty(participants, comment.getAuthor());
			}
		}
		return participants;
	}

	private static void addIfNotEmpty(Set<String> participants, String username) {
		if (!StringUtils.isEmpty(username)) {
			participants.add(username);
		}
	}
}
