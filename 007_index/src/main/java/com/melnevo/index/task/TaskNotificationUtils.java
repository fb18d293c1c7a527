/*
 * Builds HTML notification mails for three task events (creation, change and new comment) and
 * hands them to a TaskChangeNotifier for sending. Each public entry point picks its event type,
 * builds a subject line and an event-specific body, then calls sendNotificationsToParticipants.
 * That method wraps the body with a shared header naming the task and a footer linking to it. The
 * footer is left empty when no base URL is configured. Every HTML fragment is rendered by its own
 * HTMLWriter over a StringWriter and returned as a string, so the pieces are joined by plain
 * concatenation.
 */
package com.melnevo.index.task;

import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.user.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Util class for sending out email notifications
 */
public class TaskNotificationUtils {

	/**
	 * Util method for sending
	 * notifications for {@link Task}s which were created.
	 */
	public static void sendCreationNotification(Task task, User user, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The body opens with the event's body snippet followed directly by the acting user's full
		// name, then lists the task's current details.
		TaskNotificationOption.ETaskNotificationEvent eventType = TaskNotificationOption.ETaskNotificationEvent.TASK_CREATE;
		String username = user.getFullName();
		String subject = buildTaskSubject(eventType.getSubjectTextSnippet(), task, user);
		String content = buildTaskSummaryMail(eventType.getBodyTextSnippet() + username, task);

		sendNotificationsToParticipants(task, subject, content, eventType, user, publicId, globalStorageSystem);
	}

	/**
	 * Util method for sending notifications for {@link Task}s which were
	 * changed.
	 */
	public static void sendChangeNotification(Task task, List<String> changes, User user, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The change lines come from the caller; TaskUtils supplies lines that can already contain
		// finding links as HTML, which is why appendList writes them raw.
		TaskNotificationOption.ETaskNotificationEvent eventType = TaskNotificationOption.ETaskNotificationEvent.TASK_CHANGE;
		String username = user.getFullName();
		String subject = buildTaskSubject(eventType.getSubjectTextSnippet(), task, user);
		String content = buildTaskUpdateMail(eventType.getBodyTextSnippet() + username, changes);

		sendNotificationsToParticipants(task, subject, content, eventType, user, publicId, globalStorageSystem);
	}

	/**
	 * Util method for sending notifications when
	 * new comment is added to task
	 */
	public static void sendCommentNotification(Task task, String comment, User user, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The comment text goes into the body as-is; buildTaskCommentMail puts it in a PRE block.
		TaskNotificationOption.ETaskNotificationEvent eventType = TaskNotificationOption.ETaskNotificationEvent.COMMENT_ADD;
		String username = user.getFullName();
		String subject = buildTaskSubject(eventType.getSubjectTextSnippet(), task, user);
		String content = buildTaskCommentMail(eventType.getBodyTextSnippet() + username, comment);

		sendNotificationsToParticipants(task, subject, content, eventType, user, publicId, globalStorageSystem);
	}

	private static void sendNotificationsToParticipants(Task task, String subject, String content,
			TaskNotificationOption.ETaskNotificationEvent eventType, User user, PublicProjectId publicId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The header and footer are the same for all three events, so they are built here rather
		// than in each entry point.
		String header = buildTaskHeader(task);
		// The footer can throw StorageException because it reads the configured base URL from
		// global storage; this propagates out of every public method.
		String footer = buildTaskFooter(task, publicId, globalStorageSystem);

		// A new notifier is created per notification and bound to the task, the acting user and
		// the storage system.
		TaskChangeNotifier notifier = new TaskChangeNotifier(task, user, globalStorageSystem);

		// The final mail is header, then event content, then footer; if the footer is empty, the
		// mail simply ends after the content.
		notifier.sendNotificationsToParticipants(subject, header + content + footer, eventType);
	}

	/**
	 * Creates the header of task notification mails (e.g. task's ID and task's summary statement).
	 */
	private static String buildTaskHeader(Task task) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		StringBuilder heading = new StringBuilder();
		// For task 42 with subject Fix build, the H2 reads "Task 42: Fix build".
		heading.append("Task ");
		heading.append(task.getId());
		heading.append(": ");
		heading.append(task.getSubject());
		writer.addClosedTextElement(EHTMLElement.H2, heading.toString());
		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Creates the footer of task notification mails (e.g. direct link to task in Melnevo).
	 */
	private static String buildTaskFooter(Task task, PublicProjectId projectId, GlobalStorageSystem globalStorageSystem) throws StorageException {
		String link = buildTaskURL(task, projectId, globalStorageSystem);
		StringWriter stringWriter = new StringWriter();
		// With no link, nothing is written, and the method returns the StringWriter's still-empty
		// content.
		if (link != null) {
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
			writer.addText("Follow this ");
			writer.addClosedTextElement(EHTMLElement.A, "link", EHTMLAttribute.HREF, link);
			writer.addText(" to see the task details.");
			writer.close();
		}
		return stringWriter.toString();
	}

	/**
	 * Builds the link to the task details, or null if no base URL is configured.
	 */
	private static String buildTaskURL(Task task, PublicProjectId projectId, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The base URL is looked up on every call, so a change to the option shows up in the next
		// mail.
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
		if (baseUrl != null) {
			// The link is derived from the base URL, the public project ID and the task ID.
			return new MelnevoProjectLinkProvider(baseUrl, projectId).createTaskDetailLink(task.getId());
		}
		return null;
	}

	/**
	 * Builds an email for a task created.
	 */
	private static String buildTaskSummaryMail(String header, Task task) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendHeader(writer, header);
		appendTaskSummary(writer, task);

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Append a task's details (e.g. description, status) as list to the HTML writer.
	 */
	private static void appendTaskSummary(HTMLWriter writer, Task task) {
		// Items appear in this fixed order. Each helper skips its item when the value is missing
		// or empty, so a task with none of them yields an empty UL.
		writer.openElement(EHTMLElement.UL);
		appendTaskStatus(writer, task);
		appendTaskResolution(writer, task);
		appendTaskTags(writer, task);
		appendTaskDescription(writer, task);
		appendTaskFindings(writer, task);
		writer.closeElement(EHTMLElement.UL);
	}

	private static void appendTaskStatus(HTMLWriter writer, Task task) {
		if (task.getStatus() != null) {
			String statusText = "Status: " + task.getStatus().getReadableName();
			writer.addClosedTextElement(EHTMLElement.LI, statusText);
		}
	}

	private static void appendTaskResolution(HTMLWriter writer, Task task) {
		if (task.getResolution() != null) {
			String resolutionText = "Resolution: " + task.getResolution().getReadableName();
			writer.addClosedTextElement(EHTMLElement.LI, resolutionText);
		}
	}

	private static void appendTaskTags(HTMLWriter writer, Task task) {
		// The item is skipped when there are no tags. Each tag gets a trailing "; ", so tags a and
		// b render as "Tags: a; b; ".
		if (task.getTags().size() > 0) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Tags: ");
			for (String tag : task.getTags()) {
				writer.addText(tag + "; ");
			}
			writer.closeElement(EHTMLElement.LI);
		}
	}

	private static void appendTaskDescription(HTMLWriter writer, Task task) {
		if (task.getDescription() != null) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Description: ");
			// The opened and closed BR moves the description onto its own line below the label.
			writer.openElement(EHTMLElement.BR);
			writer.closeElement(EHTMLElement.BR);
			// PRE keeps the description's line breaks and spacing.
			writer.addClosedTextElement(EHTMLElement.PRE, task.getDescription());
			writer.closeElement(EHTMLElement.LI);
		}
	}

	private static void appendTaskFindings(HTMLWriter writer, Task task) {
		List<String> findings = task.getFindingIds();
		// Finding IDs are shown as a nested list inside the Findings item, one LI per ID.
		if (!findings.isEmpty()) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Findings: ");
			writer.openElement(EHTMLElement.BR);
			writer.closeElement(EHTMLElement.BR);
			writer.openElement(EHTMLElement.UL);
			for (String finding : findings) {
				writer.addClosedTextElement(EHTMLElement.LI, finding);
			}
			writer.closeElement(EHTMLElement.UL);
			writer.closeElement(EHTMLElement.LI);
		}
	}

	/**
	 * Builds an email for a comment which was added to a task.
	 */
	private static String buildTaskCommentMail(String header, String commentContent) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendHeader(writer, header);
		// maintain the comment's layout
		writer.addClosedTextElement(EHTMLElement.PRE, commentContent);

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Builds an email for a changed task.
	 */
	private static String buildTaskUpdateMail(String header, List<String> changes) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendHeader(writer, header);
		appendList(writer, changes);

		writer.close();
		return stringWriter.toString();
	}

	private static void appendHeader(HTMLWriter writer, String header) {
		writer.openElement(EHTMLElement.P);
		// Each mail body starts with this bold paragraph, which carries the event snippet and user
		// name.
		writer.addClosedTextElement(EHTMLElement.B, header);
		writer.closeElement(EHTMLElement.P);
	}

	private static void appendList(HTMLWriter writer, List<String> changes) {
		writer.openElement(EHTMLElement.UL);
		for (String change : changes) {
			writer.openElement(EHTMLElement.LI);
			// The strings are written without escaping, so callers must escape any user text
			// themselves, as TaskUtils does for values it formats.
			writer.addRawString(change);
			writer.closeElement(EHTMLElement.LI);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	private static String buildTaskSubject(String eventTextSnippet, Task task, User currentUser) {
		// For user full name N, event snippet S, task 42 and subject Fix build, this yields "N S
		// task 42: 'Fix build'.".
		StringBuilder subject = new StringBuilder();
		subject.append(currentUser.getFullName());
		subject.append(" ");
		subject.append(eventTextSnippet);
		subject.append(" task ");
		subject.append(task.getId());
		subject.append(": '");
		subject.append(task.getSubject());
		subject.append("'.");
		return subject.toString();
	}
}
