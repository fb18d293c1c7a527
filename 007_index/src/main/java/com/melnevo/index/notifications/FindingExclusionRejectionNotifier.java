/*
 * Sends HTML e-mails to users whose toleration or false-positive markings of findings were
 * rejected in the analysed commit. checkRulesAndNotify first checks a project option that can
 * suppress these mails, then loads the blacklist data recorded for the commit and keeps only
 * rejection events. It groups the rejected markings by requesting user into one map per marking
 * type, and each requestor then gets at most one mail covering both types. Each mail entry is
 * built from the finding as stored at the analysed commit, with a short fallback line when the
 * finding cannot be read. Mail failures are rethrown as StorageException.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.user.User;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Uses notificationContext, userAliasLookup, mayAccessProject and mayAccessUser without declaring
 * them, so they come from NotifierBase or above.
 */
public class FindingExclusionRejectionNotifier extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * {@link MelnevoCommitLinkProvider} for creating links to the analysis
	 * results.
	 */
	private final MelnevoCommitLinkProvider melnevoLinkProvider;

	/** {@link ExternalUploadIndexValueRetriever} for blacklist information data entries */
	private final ExternalUploadIndexValueRetriever<FindingBlacklistCommit> blacklistRetriever;

	/** Index for finding information */
	private final TrackedFindingsByIdIndex findingsByIdIndex;

	/**
	 * All three fields are built once here from the context and stay fixed for this notifier's
	 * life.
	 */
	public FindingExclusionRejectionNotifier(NotificationContext notificationContext,
			UserAliasLookup userAliasLookup) throws StorageException {
		super(notificationContext, userAliasLookup);

		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
		PublicProjectId primaryPublicId = notificationContext.getPrimaryPublicId();
		// The link provider is bound to the base URL, the primary public project id and the
		// analysed commit, so every link in the mail points at that commit.
		this.melnevoLinkProvider = new MelnevoCommitLinkProvider(baseUrl, primaryPublicId,
				notificationContext.getCommit().toUnresolvedCommitDescriptor());
		// The blacklist value retriever combines the staging index with the commit tree index
		// named by FindingBlacklistChangeRetriever's constant, which is how it maps an analysis
		// commit to its blacklist data.
		this.blacklistRetriever = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingBlacklistStagingIndex.class, null).valueRetriever(notificationContext.getProjectStorageSystem()
						.openProjectIndex(CommitTreeIndex.class, FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME, null));
		// The findings index is opened to read at the analysed commit, so finding messages and
		// locations match the state in which the rejection happened.
		this.findingsByIdIndex = notificationContext.getIndexLayer().openProjectIndex(
				notificationContext.getInternalId(),
				TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readCommit(notificationContext.getCommit()));
	}

	@Override
	public void checkRulesAndNotify() throws StorageException {
		// Checked before any blacklist data is read, so a suppressed project costs only one option
		// lookup.
		if (areNotificationsSuppressed()) {
			return;
		}

		Optional<FindingBlacklistCommit> commitInfo = this.blacklistRetriever
				.getForAnalysisCommit(notificationContext.getCommit());
		// No blacklist data for this commit means there is nothing to report.
		if (commitInfo.isEmpty()) {
			return;
		}

		// Keys are the requestor name taken from FindingBlacklistInfo.getUser(). Keeping two maps
		// lets the greeting and subject name only the marking types a user actually has.
		ListMap<String, FindingBlacklistInfo> rejectedTolerationsByRequestor = new ListMap<>();
		ListMap<String, FindingBlacklistInfo> rejectedFalsePositivesByRequestor = new ListMap<>();

		// Events pass two filters: the extended type must be REJECTION here, and collectRejection
		// further requires present info in the Rejected approval state.
		commitInfo.get().getBlacklistEvents().stream()
				.filter(FindingExclusionRejectionNotifier::isRejection)
				.forEach(event -> collectRejection(event, rejectedTolerationsByRequestor,
						rejectedFalsePositivesByRequestor));

		try {
			// A MailException raised for one requestor leaves this loop, so requestors later in
			// the set get no mail in that run.
			processRejectionsByRequestor(rejectedTolerationsByRequestor, rejectedFalsePositivesByRequestor);
		} catch (MailUtils.MailException e) {
			throw new StorageException("Error sending mail for finding exclusion rejection notification: " + e, e);
		}
	}

	/**
	 * Reads the option from the project option index on every call; nothing is cached.
	 */
	private boolean areNotificationsSuppressed() throws StorageException {
		ProjectOptionIndex projectOptionIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(ProjectOptionIndex.class, null);
		return FindingExclusionApprovalOption.getInstance(projectOptionIndex).shouldSuppressMailNotifications();
	}

	private void processRejectionsByRequestor(
			ListMap<String, FindingBlacklistInfo> rejectedTolerationsByRequestor,
			ListMap<String, FindingBlacklistInfo> rejectedFalsePositivesByRequestor)
			throws StorageException, MailUtils.MailException {
		// The union makes a requestor with only one marking type still appear once. Example: A has
		// two rejected tolerations and one false positive, B has one false positive; A gets one
		// mail listing three entries and B one listing one.
		HashSet<String> requestors = CollectionUtils
				.unionSet(rejectedTolerationsByRequestor.getKeys(), rejectedFalsePositivesByRequestor.getKeys());
		for (String requestor : requestors) {
			// A requestor name that does not resolve to a user is logged and skipped.
			Optional<User> resolvedUser = userAliasLookup.resolveUser(requestor);
			if (resolvedUser.isEmpty()) {
				LOGGER.info("Skipping notification e-mail for user not existing in Melnevo: {}", requestor);
				continue;
			}

			String emailAddress = resolvedUser.get().getEmailAddress();
			if (StringUtils.isEmpty(emailAddress)) {
				LOGGER.warn(
						"Could not send notification e-mail due to missing e-mail address for user: {}",
						requestor);
				continue;
			}

			// Users without read permission on the primary project get no mail, even if they made
			// the marking.
			if (!mayAccessProject(resolvedUser.get(), notificationContext.getPrimaryPublicId())) {
				LOGGER.info(
						"Skipping notification e-mail for user {} due to missing permission for project {}",
						requestor,
						notificationContext.getProjectReadableName());
				continue;
			}

			// getCollectionOrEmpty supplies an empty collection for the missing type, which
			// appendStartOfMail and getMailSubject test to choose their wording.
			sendNotificationMail(emailAddress, rejectedTolerationsByRequestor.getCollectionOrEmpty(requestor),
					rejectedFalsePositivesByRequestor.getCollectionOrEmpty(requestor),
					resolvedUser.get());
		}
	}

	private void sendNotificationMail(String emailAddress, Collection<FindingBlacklistInfo> rejectedTolerations,
			Collection<FindingBlacklistInfo> rejectedFalsePositives, User requestor)
			throws StorageException, MailUtils.MailException {
		// The greeting ends by opening a list that the closing tag below ends, so the item
		// builders must run between the two.
		StringBuilder mailContent = new StringBuilder();
		appendStartOfMail(requestor.getFullName(), mailContent, rejectedTolerations, rejectedFalsePositives);
		processBlacklistInfos(rejectedTolerations, mailContent, requestor);
		processBlacklistInfos(rejectedFalsePositives, mailContent, requestor);

		mailContent.append("</ul>");
		mailContent.append("If you have any questions, please get in touch with the reviewer.<br><br>");
		mailContent.append("<i>This e-mail was automatically generated by Melnevo.</i>");

		String subject = getMailSubject(rejectedTolerations, rejectedFalsePositives);
		notificationContext.getMailUtils().sendHtmlMail(List.of(emailAddress), subject, mailContent.toString(),
				notificationContext.getGlobalStorageSystem());
	}

	private void appendStartOfMail(String userFullName, StringBuilder mailContent,
			Collection<FindingBlacklistInfo> rejectedTolerations, Collection<FindingBlacklistInfo> rejectedFalsePositives) {
		// Names and project names are escaped because the body is sent as HTML.
		mailContent.append("Hello " + escapeHtml(userFullName) + ",<br><br>");
		mailContent.append("Your following ");
		// Every requestor comes from the union, so at least one collection is non-empty; empty
		// tolerations therefore mean false positives only.
		if (rejectedTolerations.isEmpty()) {
			mailContent.append(getFalsePositivesLabel(false) + " ");
		} else if (rejectedFalsePositives.isEmpty()) {
			mailContent.append(getTolerationsLabel(false) + " ");
		} else {
			mailContent.append(getTolerationsLabel(false) + "/" + getFalsePositivesLabel(false) + " ");
		}

		// Grammar follows the total count: one toleration and one false positive give 2, so
		// "markings ... have been rejected"; a single entry gives "marking ... has".
		String hasBeen = rejectedFalsePositives.size() + rejectedTolerations.size() > 1 ? "have" : "has";
		String plural = rejectedFalsePositives.size() + rejectedTolerations.size() > 1 ? "s" : "";
		mailContent.append(
				String.format("marking%s in the Melnevo project <b>%s</b> %s been rejected:<br><ul>",
						plural, escapeHtml(notificationContext.getProjectReadableName()), hasBeen));
	}

	/**
	 * Replaces the five HTML-special characters with entities and leaves all others unchanged. A
	 * null input is returned as null, which string concatenation and String.format render as the
	 * text "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&' -> builder.append("&amp;");
				case '<' -> builder.append("&lt;");
				case '>' -> builder.append("&gt;");
				case '"' -> builder.append("&quot;");
				case '\'' -> builder.append("&#39;");
				default -> builder.append(c);
			}
		}
		return builder.toString();
	}

	private static String getFalsePositivesLabel(boolean capitalized) {
		return capitalized ? "False Positive" : "false positive";
	}

	private static String getTolerationsLabel(boolean capitalized) {
		return capitalized ? "Toleration" : "toleration";
	}

	private static @NonNull String getMailSubject(Collection<FindingBlacklistInfo> rejectedTolerations,
			Collection<FindingBlacklistInfo> rejectedFalsePositives) {
		// The label follows the same three cases as the greeting, and the total count of both
		// types is passed to pluralize.
		int count = rejectedFalsePositives.size() + rejectedTolerations.size();
		if (rejectedTolerations.isEmpty()) {
			return "Rejected " + getFalsePositivesLabel(true) + " " + StringUtils.pluralize("Marking", count);
		} else if (rejectedFalsePositives.isEmpty()) {
			return "Rejected " + getTolerationsLabel(true) + " " + StringUtils.pluralize("Marking", count);
		} else {
			return "Rejected " + getTolerationsLabel(true) + "/" + getFalsePositivesLabel(true) + " " + StringUtils
					.pluralize("Marking", count);
		}
	}

	private void processBlacklistInfos(Collection<FindingBlacklistInfo> blacklistInfos,
			StringBuilder mailContent, User requestor) {
		// Only entries in the Rejected state add output; any other state adds nothing.
		blacklistInfos.forEach(blacklistInfo -> {
			switch (blacklistInfo.getApprovalState()) {
				case FindingBlacklistInfo.IApprovalState.Rejected(String by, var at, String rationale) ->
					appendRejectionInformation(mailContent, blacklistInfo, by, rationale, requestor);
				default -> {
					// nothing to do
				}
			}
		});
	}

	private void appendRejectionInformation(StringBuilder mailContent, FindingBlacklistInfo blacklistInfo,
			String rejectedByUsername, String rationale,
			User requestor) {
		// A missing finding or a storage error never aborts the mail; the entry falls back to a
		// short line naming the finding id.
		try {
			TrackedFinding finding = findingsByIdIndex.getFinding(blacklistInfo.getFindingId());
			if (finding != null) {
				appendRejectedFindingContent(mailContent, blacklistInfo, rejectedByUsername, rationale, finding,
						requestor);
			} else {
				LOGGER.error("Could not resolve finding with id '{}'", blacklistInfo.getFindingId());
				appendRejectionInformationForUnresolvedFinding(blacklistInfo, rationale, mailContent);
			}
		} catch (StorageException e) {
			LOGGER.error("Error fetching finding: {}", blacklistInfo.getFindingId(), e);
			appendRejectionInformationForUnresolvedFinding(blacklistInfo, rationale, mailContent);
		}
	}

	private void appendRejectedFindingContent(StringBuilder mailContent,
			FindingBlacklistInfo blacklistInfo,
			String rejectedByUsername, String rationale,
			TrackedFinding finding, User requestor)
			throws StorageException {

		// Each resolved finding becomes one list item with a nested list: link, marking rationale,
		// marking date, location, reviewer and rejection rationale.
		mailContent.append("<li>" + escapeHtml(finding.getMessage()));
		mailContent.append("<ul>");
		// add link back to Melnevo
		mailContent.append(String.format("<li>Link: <a href=\"%s\">View the finding</a></li>",
				escapeHtml(this.melnevoLinkProvider.createFindingsDetailLink(blacklistInfo.getFindingId()))));

		// rationale and date
		String flaggingType = blacklistInfo.getType().getReadableName();
		// This is the rationale the requestor gave when marking the finding, not the reviewer's
		// rejection rationale added below.
		mailContent.append(String.format("<li>%s rationale: %s</li>", flaggingType,
				escapeHtml(blacklistInfo.getRationale())));
		mailContent.append(
				String.format("<li>%s date: %s</li>", flaggingType,
						DateTimeUtils.getMailFormattedDateString(blacklistInfo.getTimestamp())));

		// location
		String locationLink = melnevoLinkProvider.createLinkToFile(finding.getLocation().getUniformPath());
		// Text-region locations narrow the file link to the raw start and end lines; other
		// location kinds keep the link to the whole file.
		if (finding.getLocation() instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) finding.getLocation();
			locationLink = melnevoLinkProvider.createLinkToFile(finding.getLocation().getUniformPath(),
					new LineBasedRegion(textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine()));
		}
		mailContent.append(String.format("<li>Location: <a href=\"%s\">%s</a></li>", escapeHtml(locationLink),
				escapeHtml(finding.getLocationString())));

		// reviewer and rationale
		appendReviewerInformation(mailContent, rejectedByUsername, requestor);
		mailContent.append(String.format("<li>Rejection rationale: %s</li>",
		StringUtils.isEmpty(rationale) ? "<i>no rationale given</i>" : escapeHtml(rationale)));
		mailContent.append("</ul>");
		mailContent.append("</li>");
	}

	private void appendReviewerInformation(StringBuilder mailContent, String rejectedByUsername,
			User requestor) throws StorageException {
		// reviewer
		String resolvedFullName = userAliasLookup.resolveUserFullName(rejectedByUsername);
		String rejectedByFullName = escapeHtml(resolvedFullName);
		// When the requestor may see the reviewer, a mailto link with the reviewer's address is
		// appended. Otherwise the username is added only when it differs from the full name, and
		// no address is shown.
		if (mayAccessUser(requestor, notificationContext.getPrimaryPublicId(), rejectedByUsername)) {
			Optional<User> rejectedByUser = userAliasLookup.resolveUser(rejectedByUsername);
			if (rejectedByUser.isPresent()) {
				String rejectedByEmailAddress = escapeHtml(rejectedByUser.get().getEmailAddress());
				// If the reviewer does not resolve to a user, only the full name appears.
				rejectedByFullName =
						rejectedByFullName + " (<a href=\"mailto:" + rejectedByEmailAddress + "\">" + rejectedByEmailAddress + "</a>)";
			}
		} else if (!resolvedFullName.equals(rejectedByUsername)) {
			rejectedByFullName = rejectedByFullName + " (" + escapeHtml(rejectedByUsername) + ")";
		}
		mailContent.append(String.format("<li>Reviewer: %s</li>", rejectedByFullName));
	}

	private static void appendRejectionInformationForUnresolvedFinding(FindingBlacklistInfo blacklistInfo, String rationale,
			StringBuilder mailContent) {
		// Without the finding only its id and the rejection rationale are available, so this line
		// omits message, link and location.
		mailContent.append(
				String.format("Finding exclusion for %s with rationale %s\n", blacklistInfo.getFindingId(),
						escapeHtml(rationale)));
	}

	private static boolean isRejection(FindingBlacklistEvent findingBlacklistEvent) {
		// Enum constants are singletons, so identity comparison is enough.
		return findingBlacklistEvent.getExtendedType() == FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION;
	}

	private static void collectRejection(FindingBlacklistEvent blacklistEvent,
			ListMap<String, FindingBlacklistInfo> rejectedTolerationsByRequestor,
			ListMap<String, FindingBlacklistInfo> rejectedFalsePositivesByRequestor) {
		// Events that carry no blacklist info are ignored.
		if (blacklistEvent.getBlacklistInfo().isEmpty()) {
			return;
		}

		FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().get();
		// Only markings in the Rejected state are grouped, so later mail building sees only
		// rejected entries.
		if (!(blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Rejected)) {
			return;
		}
		switch (blacklistInfo.getType()) {
		case TOLERATION -> rejectedTolerationsByRequestor
				.add(blacklistInfo.getUser(), blacklistInfo);
		case FALSE_POSITIVE -> rejectedFalsePositivesByRequestor
				.add(blacklistInfo.getUser(), blacklistInfo);
		// Any type other than toleration or false positive throws, which escapes the stream in
		// checkRulesAndNotify before any mail for this commit is sent.
		default -> throw new IllegalStateException("Unexpected blacklist type: " + blacklistInfo.getType());
		}
	}
}
