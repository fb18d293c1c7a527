/*
 * Sends one HTML e-mail telling the creator of a rejected ignore-violation rule about the
 * rejection. checkConditionsAndNotify returns early, with a log line, when the rule has no creator
 * name, the name resolves to no user, the user has no e-mail address, or the user may not read the
 * project. Only then does sendNotificationMail fill one shared StringBuilder through the append
 * helpers, in the order their list items appear. Both permission checks go through
 * getServicePermissions, which uses the global indexes and the shared permission cache. Text taken
 * from rules, users and the project passes through escapeHtml.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.repository.sca.IgnoreRuleApprovalState;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.user.UserAliasLookup;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends a single e-mail notification to the creator of an {@link IgnoreViolationRule} when the rule has been rejected by a
 * reviewer.
 */
public class ViolationExclusionRejectionNotifier {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MailUtils mailSender;

	private final UserAliasLookup userAliasLookup;

	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * Project whose read permission is checked and into which every link in the mail points.
	 */
	private final PublicProjectId projectId;

	private final String projectReadableName;

	/**
	 * Passed to each UserPermissionsProvider that getServicePermissions creates, so permission
	 * lookups share this cache.
	 */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	public ViolationExclusionRejectionNotifier(MailUtils mailSender, UserAliasLookup userAliasLookup,
											   GlobalStorageSystem globalStorageSystem, PublicProjectId projectId,
											   String projectReadableName,
											   SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.mailSender = mailSender;
		this.userAliasLookup = userAliasLookup;
		this.globalStorageSystem = globalStorageSystem;
		this.projectId = projectId;
		this.projectReadableName = projectReadableName;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/**
	 * Check whether the notifier conditions hold for the given rule and send an e-mail if they do.
	 *
	 * @param rule the rule to check; conditions enforced here:
	 *             <ul>
	 *                 <li>the rule must have a creator user and this user still exists in Melnevo</li>
	 *                 <li>the creator must be allowed to access the project the notifier is running for</li>
	 *                 <li>the creator must have an e-mail address set</li>
	 *             </ul>
	 */
	public void checkConditionsAndNotify(IgnoreViolationRule rule) throws StorageException, MailUtils.MailException {
		// Each check below returns without an exception, so a skipped notification shows up only
		// in the log.
		String creatorUsername = rule.tsCreatorUser();
		if (creatorUsername == null) {
			LOGGER.info("Skipping violation exclusion rejection notification: rule has no creator user");
			return;
		}

		Optional<User> creatorUser = userAliasLookup.resolveUser(creatorUsername);
		if (creatorUser.isEmpty()) {
			LOGGER.info("Skipping violation exclusion rejection notification for user not existing in Melnevo: {}",
					creatorUsername);
			return;
		}

		// The address is checked before the permission check, so users without an address never
		// trigger the index lookups in getServicePermissions.
		String emailAddress = creatorUser.get().getEmailAddress();
		if (StringUtils.isEmpty(emailAddress)) {
			LOGGER.warn("Could not send violation exclusion rejection notification due to missing e-mail address for user: {}",
					creatorUsername);
			return;
		}

		if (!mayAccessProject(creatorUser.get())) {
			LOGGER.info(
					"Skipping violation exclusion rejection notification for user {} due to missing permission for project {}",
					creatorUsername, projectReadableName);
			return;
		}

		// The same resolved User is reused for the greeting and for the reviewer-visibility check.
		sendNotificationMail(rule, emailAddress, creatorUser.get());
	}

	private void sendNotificationMail(IgnoreViolationRule rule, String emailAddress, User creator)
			throws StorageException, MailUtils.MailException {
		// The flagging type drives the subject, the greeting and the labels of the rationale and
		// date items.
		IgnoreViolationRequest filters = rule.ignoreFilters();

		StringBuilder mail = new StringBuilder();
		appendStartOfMail(mail, creator.getFullName(), filters.flaggingType());
		appendRuleInformation(mail, rule, creator);
		// Closes the outer list that appendStartOfMail opened; appendRuleInformation has already
		// closed its own nested list.
		mail.append("</ul>");
		mail.append("If you have any questions, please get in touch with the reviewer.<br><br>");
		mail.append("<i>This e-mail was automatically generated by Melnevo.</i>");

		// The subject keeps the readable name's original case, while the greeting lowercases it.
		String subject = "Rejected " + filters.flaggingType().getReadableName() + " Rule for Vulnerabilities";
		mailSender.sendHtmlMail(List.of(emailAddress), subject, mail.toString(), globalStorageSystem);
	}

	/**
	 * Leaves an outer unordered list open that sendNotificationMail must close after the rule
	 * item.
	 */
	private void appendStartOfMail(StringBuilder mail, String userFullName, EFindingBlacklistType flaggingType) {
		mail.append("Hello " + escapeHtml(userFullName) + ",<br><br>");
		mail.append("Your " + flaggingType.getReadableName().toLowerCase() +
				" rule for vulnerabilities in the Melnevo project <b>" + escapeHtml(projectReadableName) + "</b> has been rejected:<br><ul>");
	}

	private void appendRuleInformation(StringBuilder mail, IgnoreViolationRule rule, User creator) throws StorageException {
		IgnoreViolationRequest filters = rule.ignoreFilters();

		// The base URL is read from global storage for each mail, and one link provider serves
		// every link in this rule item.
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);

		// Opens the rule's list item and a nested list, both closed at the end of this method.
		mail.append("<li>Rule ID: ").append(escapeHtml(String.valueOf(rule.id()))).append("<ul>");
		mail.append(String.format("<li>Link: <a href=\"%s\">View the rule</a></li>",
				escapeHtml(linkProvider.createIgnoreRulesLink())));
		mail.append(String.format("<li>%s rationale: %s</li>",
				filters.flaggingType().getReadableName(),
				escapeHtml(rule.notes())));
		mail.append(String.format("<li>%s date: %s</li>",
				filters.flaggingType().getReadableName(),
				escapeHtml(formatCreatedDate(rule.created()))));
		// Call order fixes item order: filters, reviewer, then rejection rationale.
		appendFilterDetails(mail, filters, linkProvider);
		appendReviewerInformation(mail, rule.approvalState(), creator);
		appendRejectionRationale(mail, rule.approvalState());
		mail.append("</ul></li>");
	}

	private static void appendFilterDetails(StringBuilder mail, IgnoreViolationRequest filters,
											MelnevoProjectLinkProvider linkProvider) {
		// An empty or null issue id shows an italic N/A instead of an empty value.
		String xrayIssueId = filters.xrayIssueId();
		mail.append(String.format("<li>Vulnerability: %s</li>",
				StringUtils.isEmpty(xrayIssueId) ? "<i>N/A</i>" : escapeHtml(xrayIssueId)));
		mail.append(String.format("<li>Component: %s</li>", formatComponents(filters)));
		mail.append(String.format("<li>Build: %s</li>", formatBuild(filters, linkProvider)));
	}

	private static void appendRejectionRationale(StringBuilder mail, IgnoreRuleApprovalState approvalState) {
		// A missing approval state is treated like missing notes, so the item still appears with a
		// placeholder text.
		String rejectionRationale = approvalState != null ? approvalState.approveOrDenyNotes() : null;
		mail.append(String.format("<li>Rejection rationale: %s</li>",
				StringUtils.isEmpty(rejectionRationale) ? "<i>no rationale given</i>" : escapeHtml(rejectionRationale)));
	}

	private void appendReviewerInformation(StringBuilder mail, IgnoreRuleApprovalState approvalState, User creator)
			throws StorageException {
		// Without an approval state or approval user, the reviewer cannot be resolved, so a fixed
		// placeholder is used.
		if (approvalState == null || approvalState.tsApprovalUser() == null) {
			mail.append("<li>Reviewer: <i>unknown</i></li>");
			return;
		}

		String reviewerUsername = approvalState.tsApprovalUser();
		String reviewerFullName = userAliasLookup.resolveUserFullName(reviewerUsername);

		String reviewerText = escapeHtml(reviewerFullName);
		// The reviewer's address is shown only if the creator holds VIEW permission on that user.
		// If the reviewer does not resolve to a user, the full name appears alone. Without the
		// permission, the username is added only when it differs from the full name. For example,
		// full name Review Bot with username rbot gives Review Bot (rbot), while matching values
		// give just the name.
		if (mayAccessUser(creator, reviewerUsername)) {
			Optional<User> reviewerUser = userAliasLookup.resolveUser(reviewerUsername);
			if (reviewerUser.isPresent()) {
				String reviewerEmail = escapeHtml(reviewerUser.get().getEmailAddress());
				reviewerText = reviewerText + " (<a href=\"mailto:" + reviewerEmail + "\">" + reviewerEmail + "</a>)";
			}
		} else if (!reviewerFullName.equals(reviewerUsername)) {
			reviewerText = reviewerText + " (" + escapeHtml(reviewerUsername) + ")";
		}

		mail.append(String.format("<li>Reviewer: %s</li>", reviewerText));
	}

	/**
	 * An ISO-8601 instant string is turned into epoch milliseconds and formatted for mail. Any
	 * text Instant.parse rejects is returned unchanged.
	 */
	private static String formatCreatedDate(String created) {
		try {
			return DateTimeUtils.getMailFormattedDateString(Instant.parse(created).toEpochMilli());
		} catch (DateTimeParseException e) {
			return created;
		}
	}

	/**
	 * Each component becomes name:version before escaping, and pairs are joined with commas. For
	 * example, lib 1.0 and util 2.1 give lib:1.0, util:2.1.
	 */
	private static String formatComponents(IgnoreViolationRequest filters) {
		if (filters.components().isEmpty()) {
			return "<i>no components found</i>";
		}
		return filters.components().stream()
				.map(component -> escapeHtml(component.name() + ":" + component.version()))
				.collect(Collectors.joining(", "));
	}

	private static String formatBuild(IgnoreViolationRequest filters, MelnevoProjectLinkProvider linkProvider) {
		NameWithVersion build = filters.build();
		if (build == null) {
			return String.format("<a href=\"%s\">All Builds</a>", escapeHtml(linkProvider.createBuildsOverviewLink()));
		} else if (StringUtils.isEmpty(build.version())) {
			return String.format("<a href=\"%s\">%s (all versions)</a>",
					escapeHtml(linkProvider.createBuildLink(build.name())), escapeHtml(build.name()));
		} else {
			return String.format("<a href=\"%s\">%s@%s</a>",
					escapeHtml(linkProvider.createBuildViolationsLink(build.name(), build.version())),
					escapeHtml(build.name()), escapeHtml(build.version()));
		}
	}

	/**
	 * Replaces the five HTML-special characters, so text is safe both as element content and
	 * inside double-quoted attributes. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 * Null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&' -> escaped.append("&amp;");
			case '<' -> escaped.append("&lt;");
			case '>' -> escaped.append("&gt;");
			case '"' -> escaped.append("&quot;");
			case '\'' -> escaped.append("&#39;");
			default -> escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Checks read access to this notifier's project for the given user.
	 */
	private boolean mayAccessProject(User user) throws StorageException {
		return getServicePermissions(user).mayReadProject(projectId);
	}

	/**
	 * Checks whether accessingUser holds VIEW on the user named accessedUser in the USERS scope.
	 */
	private boolean mayAccessUser(User accessingUser, String accessedUser) throws StorageException {
		return getServicePermissions(accessingUser).hasBasicPermission(EBasicPermissionScope.USERS, accessedUser, EBasicPermission.VIEW);
	}

	/**
	 * Each call opens the three global indexes again and builds new provider and permission
	 * objects; only the cache behind permissionCacheAccess is shared between calls.
	 */
	private ServicePermissions getServicePermissions(User user) throws StorageException {
		PermissionIndex permissionIndex = globalStorageSystem.openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);

		return new ServicePermissions(userPermissionsProvider.getUserPermissions(user), projectId, projectIndex,
				permissionIndex);
	}
}
