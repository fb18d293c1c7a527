package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Helper class for building mail content (i.e., the mail subject, and the mail
 * content) of a {@link ProjectNotificationRule}.
 */
public class ProjectNotificationMailHelper extends NotificationMailHelperBase {

	/** The notification rule that matched. */
	private final ProjectNotificationRule notificationRule;

	/** The information about the threshold violation. */
	private NotificationThresholdViolationInfo info;

	/** Constructor. */
	public ProjectNotificationMailHelper(NotificationContext notificationContext,
			ProjectNotificationRule notificationRule, NotificationThresholdViolationInfo info)
			throws StorageException {
		super(notificationContext);
		this.notificationRule = notificationRule;
		this.info = info;
	}

	/** Builds the subject of the notification mail. */
	public String buildSubject() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		writer.addText(notificationRule.getRuleName());
		writer.addText(" matched for commit ");
		// The revision is written as plain text here, while the mail body links it through
		// revisionLink.
		writer.addText(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addText(" in project '" + getProjectReadableName() + "'");
		// The subject gets a " (Resolved)" suffix only for RESOLVED_VIOLATION; every other result
		// reads as a new violation.
		if (didCommitResolveViolation()) {
			writer.addText(" (Resolved)");
		}
		// Closing flushes the PrintWriter, so the StringWriter holds all text before toString is
		// called.
		writer.close();
		return stringWriter.toString();
	}

	/** Builds the content of the notification mail. */
	public String buildContent() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendMailContent(writer);
		// Closing the writer flushes the buffered HTML into stringWriter; reading it before this
		// point could return partial content.
		writer.close();
		return stringWriter.toString();
	}

	/** Builds the content of the notification mail. */
	private void appendMailContent(HTMLWriter writer) {
		// Computed once so the title and the body text agree on whether this is a resolution.
		boolean resolvedViolation = didCommitResolveViolation();

		String title = "Metric Threshold Violation";
		if (resolvedViolation) {
			title += " Resolved";
		}

		writer.addClosedTextElement(EHTMLElement.H3, title);
		writer.addText("This notification was triggered by rule ");
		writer.addText("'" + notificationRule.getRuleName() + "'");
		writer.addText(" for commit ");
		String revision = notificationContext.getRepositoryLogEntry().getRevision();
		// revisionLink comes from the base class and is expected to be set up by its constructor.
		appendLink(writer, revisionLink, revision);
		writer.addText(":");

		appendCommitInformationBody(writer);

		writer.addClosedElement(EHTMLElement.BR);

		appendInformationContentText(writer, resolvedViolation);

		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);

		appendViewCommitInMelnevoText(writer);
	}

	/** Returns whether this commit resolved a threshold violation. */
	private boolean didCommitResolveViolation() {
		return info.getResult() == ENotificationThresholdViolationResult.RESOLVED_VIOLATION;
	}

	/**
	 * Adding the value changes, threshold violation information and assessments
	 * in the current project version.
	 */
	private void appendInformationContentText(HTMLWriter writer, boolean resolvedViolation) {
		writer.addText("We want to inform you that the value of metric ");
		writer.addText("'" + notificationRule.getMetricDisplayName() + "'");
		// A null previous value means no earlier measurement exists, so the text says "is now X"
		// instead of "changed from X to Y".
		Double oldValue = info.getPreviousValue();
		if (oldValue != null) {
			writer.addText(" changed from ");
			writer.addClosedTextElement(EHTMLElement.B, oldValue.toString());
			writer.addText(" to ");
		} else {
			writer.addText(" is now ");
		}
		// The current value is assumed non-null here; a null value would throw while building the
		// mail.
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentValue().toString());
		writer.addText(".");
		writer.addClosedElement(EHTMLElement.BR);

		// Only RESOLVED_VIOLATION counts as resolved; any other result is worded as a violation.
		if (resolvedViolation) {
			appendResolvedContentText(writer);
		} else {
			appendViolationContentText(writer);
		}
	}

	/** Adds a text, explaining the threshold violation. */
	private void appendViolationContentText(HTMLWriter writer) {
		writer.addText("This violates the configured threshold of ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentThreshold().toString());
		writer.addText(".");
	}

	/** Adds a text, explaining the resolution of the violation. */
	private void appendResolvedContentText(HTMLWriter writer) {
		writer.addText("This resolves a previously existing threshold violation. ");
		writer.addText("The current threshold is ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentThreshold().toString());
		writer.addText(".");
	}
}
