package com.melnevo.index.notifications;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Base class of a notification mail helper, which might exist within the user or group mail helper. It provides common
 * helper methods as well as field initialization for reuse within specialized mail helpers.
 */
public abstract class NotificationMailHelperBase {

	/** The notification context */
	protected final NotificationContext notificationContext;

	/** The built revision link */
	protected final String revisionLink;

	/**
	 * Initializes all fields.
	 * 
	 * @throws StorageException
	 *             as thrown by
	 *             {@link NotificationMailHelperBase#buildRevisionLink()}.
	 */
	public NotificationMailHelperBase(NotificationContext notificationContext) throws StorageException {
		this.notificationContext = notificationContext;
		// The revision link is computed once during construction, so a later change to the base
		// URL is not reflected in this helper. It is null when no base URL is configured.
		revisionLink = buildRevisionLink();
	}

	/** Appends the common commit information to the given document. */
	protected void appendCommitInformation(HTMLWriter writer) {
		RepositoryLogEntryAggregate logEntry = notificationContext.getRepositoryLogEntry();

		writer.openElement(EHTMLElement.P);
		writer.addText("Commit ");
		// When revisionLink is null, the revision is written as plain text instead of a link.
		appendLink(writer, revisionLink, logEntry.getRevision());
		writer.addText(" matched your notification settings.");
		writer.closeElement(EHTMLElement.P);

		appendCommitInformationBody(writer);
	}

	/** Appends the commit information body to the HTML document. */
	protected void appendCommitInformationBody(HTMLWriter writer) {
		RepositoryLogEntryAggregate logEntry = notificationContext.getRepositoryLogEntry();

		writer.openElement(EHTMLElement.UL);
		writer.addClosedTextElement(EHTMLElement.LI, "Message: " + logEntry.getMessage());
		writer.addClosedTextElement(EHTMLElement.LI, "Author: " + logEntry.getAuthor());
		writer.addClosedTextElement(EHTMLElement.LI, "Project: " + getProjectReadableName());
		writer.addClosedTextElement(EHTMLElement.LI, "Branch: " + notificationContext.getCommit().getBranchName());
		writer.addClosedTextElement(EHTMLElement.LI,
				"Files: " + notificationContext.getRepositoryLogFileChurn().toString());
		writer.closeElement(EHTMLElement.UL);
	}

	/** Appends the text that you can view the commit in Melnevo via the URL */
	protected void appendViewCommitInMelnevoText(HTMLWriter writer) {
		// Without a base URL there is nothing to click, so the sentence is omitted entirely rather
		// than rendered without a link.
		if (revisionLink == null) {
			return;
		}

		writer.addText("Click ");
		appendLink(writer, revisionLink, "here");
		writer.addText(" to view the commit in Melnevo.");
	}

	/**
	 * Appends a hyperlink to the given HTML writer.
	 * 
	 * @param link
	 *            Link for the href attribute of the a tag. If <code>null</code>, then only raw text will be written,
	 *            without using an a tag.
	 * @param linkText
	 *            Text between the a tags, or the raw text if <code>link</code> is <code>null</code>.
	 */
	protected static void appendLink(HTMLWriter writer, String link, String linkText) {
		if (link == null) {
			writer.addText(linkText);
		} else {
			// The link text and href are passed to HTMLWriter, which produces a single closed
			// anchor element.
			writer.addClosedTextElement(EHTMLElement.A, linkText, EHTMLAttribute.HREF, link);
		}
	}

	/**
	 * Builds the link to the revision on the client side
	 */
	private String buildRevisionLink() throws StorageException {

		String baseUrl = getBaseURL();
		// The link uses the primary public ID, so building it needs at least one public ID for the
		// project.
		if (baseUrl != null) {
			return new MelnevoCommitLinkProvider(baseUrl, notificationContext.getPrimaryPublicId(),
					notificationContext.getCommit()).createCommitDetailsLink();
		}
		return null;
	}

	/**
	 * Retrieves the base URL of the user interface.
	 * 
	 * @throws StorageException
	 *             as thrown by
	 *             {@link BaseUrlOption#getBaseUrl(org.solmerio.engine.persistence.index.schema.GlobalStorageSystem)}.
	 */
	protected String getBaseURL() throws StorageException {
		return BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
	}

	protected String getProjectReadableName() {
		return notificationContext.getProjectReadableName();
	}
}
