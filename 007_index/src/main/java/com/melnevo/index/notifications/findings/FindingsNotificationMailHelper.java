/*
 * Builds the subject line and HTML body of a mail about the findings and alerts of one commit. The
 * constructor loads the commit's finding churn list and commit alerts from project indexes. From
 * them it derives the set of activated triggers. For every finding in the churn list, it also
 * loads blacklist info as of the commit's branch and timestamp, keyed by finding id. All of this
 * state is fixed once construction ends, and buildSubject and buildMailContent only read it. The
 * body lists the met conditions, then one block per activated trigger, capped at ten entries plus
 * a "..." link to the revision.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.architecture.ArchitectureFindingCreator;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Helper class to create the content of findings notification mails.
 */
public class FindingsNotificationMailHelper extends NotificationMailHelperBase {

	/** Maximum number of items per activated trigger block */
	private static final int MAX_ITEMS_PER_ACTIVATED_TRIGGER = 10;

	/** Finding Churn Lists in the current commit. */
	private final @Nullable FindingChurnList findingChurnList;

	/** Commit alerts */
	private final CommitAlerts commitAlerts;

	/** Triggers that are valid regarding the current commit */
	private final EnumSet<EFindingsNotificationTrigger> activatedTriggers;

	/** Findings contained in the blacklist */
	private final Map<String, FindingBlacklistInfo> blacklistedFindings;

	/**
	 * Order matters here: determineActivatedNotificationTriggers reads findingChurnList and
	 * commitAlerts, so it must run after both are assigned, or it would see null and activate
	 * nothing.
	 */
	public FindingsNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		super(notificationContext);
		FindingChurnListIndex findingChurnListIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null);
		// The result may be null, as the @Nullable field and the null checks throughout the class
		// allow.
		this.findingChurnList = findingChurnListIndex.getEntry(notificationContext.getCommit());

		CommitAlertIndex commitAlertIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitAlertIndex.class, null);
		// The rest of the class also checks commitAlerts for null before use.
		this.commitAlerts = commitAlertIndex.getEntry(notificationContext.getCommit());

		this.activatedTriggers = determineActivatedNotificationTriggers();

		// The map stays empty when there is no churn list, so every finding then sorts and renders
		// as not blacklisted; if two infos share a finding id, the later one wins.
		blacklistedFindings = new HashMap<>();
		if (findingChurnList != null) {
			List<FindingBlacklistInfo> filteredBlackListedFindings = determineBlacklistedFindings(findingChurnList);
			for (FindingBlacklistInfo blacklistInfo : filteredBlackListedFindings) {
				blacklistedFindings.put(blacklistInfo.getFindingId(), blacklistInfo);
			}
		}
	}

	/**
	 * Looks up blacklist info for the given finding IDs in the current history
	 * context.
	 */
	private List<FindingBlacklistInfo> determineBlacklistedFindings(FindingChurnList findingChurnList)
			throws StorageException {
		// Reads the blacklist as it stood at the commit's timestamp on its branch, so the tags
		// match the commit rather than the current state.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(
				notificationContext.getCommit().getBranchName(), notificationContext.getCommit().getTimestamp());

		// Null entries in the lookup result are dropped, so each returned info can be keyed by its
		// finding id in the constructor.
		return CollectionUtils.filterNullEntries(notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getBlacklistInfos(
						new ArrayList<>(findingChurnList.getAllFindings().keySet())));
	}

	/**
	 * Collects the architecture names of all architecture findings in the churn list that carry an
	 * "architecture" property, for example "core/layers.architecture" becomes "core/layers";
	 * duplicates collapse in the set, and an absent churn list gives an empty set.
	 */
	private Set<String> getViolatedArchitectures() {
		Set<String> violatedArchitectures = new HashSet<>();

		@Nullable
		FindingChurnList findingsChurn = getFindingChurnList();
		if (findingsChurn == null) {
			return violatedArchitectures;
		}

		findingsChurn.getAllFindings().values().forEach(finding -> {
			if (finding.getTypeId().equals(ArchitectureFindingCreator.FINDING_TYPE_ID)
					&& finding.getProperty("architecture") != null) {
				violatedArchitectures
						.add(finding.getProperty("architecture").toString().replace(".architecture", ""));
			}
		});

		return violatedArchitectures;
	}

	/**
	 * Builds the mail subject summarizing violated architectures, alerts and
	 * finding churn.
	 */
	public String buildSubject(PublicProjectId projectId, String ruleName, String revisionNumber) {
		StringBuilder subject = new StringBuilder();
		// Only the first appended part uses ":" and later parts use ";". For example, rule "R",
		// commit "42", one violated architecture "core", 2 alerts, 3 added and 1 fixed gives "R
		// for commit 42 (p): violated architectures: core; alerts: 2; added findings: 3; fixed:
		// 1".
		subject.append(ruleName + " for commit " + revisionNumber + " (" + projectId + ")");
		String separator = ":";

		Set<String> violatedArchitectures = getViolatedArchitectures();
		if (!violatedArchitectures.isEmpty()) {
			// The names come from a HashSet, so their order in the subject is not fixed.
			subject.append(separator + " violated architectures: " + String.join(", ", violatedArchitectures));
			separator = ";";
		}

		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			subject.append(separator + " alerts: " + commitAlerts.getAlertCount());
			separator = ";";
		}

		if (findingChurnList != null) {
			Collection<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
			if (!addedFindings.isEmpty()) {
				subject.append(separator + " added findings: " + addedFindings.size());
				separator = ";";
			}
			Collection<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
			if (!findingsInChangedCode.isEmpty()) {
				subject.append(separator + " unfixed: " + findingsInChangedCode.size());
				separator = ";";
			}
			Collection<TrackedFinding> removedFindings = findingChurnList.getRemovedFindings();
			if (!removedFindings.isEmpty()) {
				// The separator is not updated because nothing is appended after this part.
				subject.append(separator + " fixed: " + removedFindings.size());
			}
		}

		return subject.toString();
	}

	/**
	 * Builds the HTML mail content.
	 */
	public String buildMailContent(String baseUrl) {
		StringWriter stringWriter = new StringWriter();
		// The HTML is written into an in-memory buffer, and the writer is closed before the buffer
		// is read into the result.
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendCommitInformation(writer);
		appendActivatedTriggers(writer, activatedTriggers);

		// An EnumSet iterates in enum declaration order, so the blocks follow that order and not
		// the order in which triggers were found.
		for (EFindingsNotificationTrigger trigger : activatedTriggers) {
			appendActivatedTriggerBlock(writer, trigger, baseUrl);
		}
		writer.close();

		return stringWriter.toString();
	}

	/** Appends list of activated notification triggers. */
	private static void appendActivatedTriggers(HTMLWriter writer,
			EnumSet<EFindingsNotificationTrigger> activatedTriggers) {
		// With no activated trigger, neither the heading nor the list is written.
		if (!activatedTriggers.isEmpty()) {
			writer.addClosedTextElement(EHTMLElement.P, "The following conditions were met: ");
			writer.openElement(EHTMLElement.UL);
			for (EFindingsNotificationTrigger trigger : activatedTriggers) {
				writer.openElement(EHTMLElement.LI);
				writer.addClosedTextElement(EHTMLElement.B, trigger.getLongDescription());
				writer.closeElement(EHTMLElement.LI);
			}
			writer.closeElement(EHTMLElement.UL);
		}
	}

	/** Appends the info block for the activated trigger. */
	private void appendActivatedTriggerBlock(HTMLWriter writer, EFindingsNotificationTrigger trigger,
			String baseUrl) {
		// Each trigger gets its block only when its data source exists; any other trigger writes
		// nothing.
		if (findingChurnList != null && trigger == EFindingsNotificationTrigger.ADDED_FINDINGS) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getAddedFindings(), baseUrl);
		} else if (findingChurnList != null && trigger == EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getFindingsInChangedCode(), baseUrl);
		} else if (commitAlerts != null && trigger == EFindingsNotificationTrigger.COMMIT_ALERTS) {
			appendCommitAlertsBlock(writer, trigger, commitAlerts.getCommitAlerts());
		}
	}

	/**
	 * Sorts the findings by its blacklist status and then alphabetically according
	 * to their location.
	 */
	@VisibleForTesting
	List<TrackedFinding> sortFindings(Collection<TrackedFinding> findings) {
		// Maps a finding to the type of its blacklist entry, or to null when it is not blacklisted
		// or its info has no type.
		Function<TrackedFinding, EFindingBlacklistType> byBlacklistType = finding -> Optional
				.ofNullable(blacklistedFindings.get(finding.getId())).map(FindingBlacklistInfo::getType)
				.orElse(null);

		// Null comes first and types follow in reverse declaration order; for types declared A
		// then B, the order is not blacklisted, B, A.
		Comparator<EFindingBlacklistType> noBlacklistFirst = Comparator
				.nullsFirst(Comparator.<EFindingBlacklistType>naturalOrder().reversed());

		// Ties within the same blacklist status are broken by the location string in ascending
		// order.
		Comparator<TrackedFinding> comparator = Comparator.comparing(byBlacklistType, noBlacklistFirst)
				.thenComparing(DetachedFinding::getLocationString);

		return findings.stream().sorted(comparator).toList();
	}

	/**
	 * Appends a list of tracked finding information for added, remaining, removed
	 * findings.
	 */
	private void appendFindingChurnsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
			UnmodifiableCollection<TrackedFinding> findings, String baseUrl) {
		// An empty collection writes nothing, not even the heading.
		if (findings.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");
		writer.openElement(EHTMLElement.UL);
		// One link provider serves the whole block, building per-finding detail links for this
		// project and commit.
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(baseUrl,
				notificationContext.getPrimaryPublicId(), notificationContext.getCommit());
		int count = 0;
		for (TrackedFinding trackedFinding : sortFindings(findings)) {
			writer.openElement(EHTMLElement.LI);
			appendBlackListTag(writer, trackedFinding);
			appendTrackedFinding(writer, trackedFinding, linkProvider);
			writer.closeElement(EHTMLElement.LI);

			++count;
			// The "..." entry is added as soon as the tenth item is written, so exactly ten
			// findings still get it; with 25 findings, ten are shown, then "...".
			if (count >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Appends a list of commit alerts.
	 */
	private void appendCommitAlertsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
			UnmodifiableList<CommitAlert> alerts) {
		// An empty alert list writes nothing; otherwise alerts appear in list order, unsorted.
		if (alerts.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");
		writer.openElement(EHTMLElement.UL);
		int count = 0;
		for (CommitAlert alert : alerts) {
			writer.openElement(EHTMLElement.LI);
			writer.addText(alert.getMessage());
			writer.closeElement(EHTMLElement.LI);

			++count;
			// This uses the same cap as the finding blocks: after the tenth alert, a "..." link to
			// the revision ends the list.
			if (count >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Appends the blacklist tag of the finding, if it is blacklisted.
	 */
	private void appendBlackListTag(HTMLWriter writer, TrackedFinding trackedFinding) {
		// Writes a bold tag such as "[Name] " ahead of the finding only when blacklist info with a
		// non-null type exists.
		FindingBlacklistInfo blacklistedFindingInfo = blacklistedFindings.get(trackedFinding.getId());
		if (blacklistedFindingInfo != null && blacklistedFindingInfo.getType() != null) {
			writer.addClosedTextElement(EHTMLElement.B,
					"[" + blacklistedFindingInfo.getType().getReadableName() + "] ");
		}
	}

	/** Appends tracked finding information. */
	private static void appendTrackedFinding(HTMLWriter writer, TrackedFinding trackedFinding,
			MelnevoCommitLinkProvider linkProvider) {
		// The finding message becomes a link to its detail page, followed by ": " and its
		// location.
		String link = linkProvider.createFindingsDetailLink(trackedFinding.getId());
		appendLink(writer, link, trackedFinding.getMessage());
		writer.addText(": " + trackedFinding.getLocationString());
	}

	/**
	 * Determines triggers that are valid regarding the current commit.
	 */
	private EnumSet<EFindingsNotificationTrigger> determineActivatedNotificationTriggers() {
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = EnumSet
				.noneOf(EFindingsNotificationTrigger.class);

		// Alerts activate only with a positive alert count.
		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			activatedTriggers.add(EFindingsNotificationTrigger.COMMIT_ALERTS);
		}

		if (findingChurnList != null) {
			if (findingChurnList.getAddedFindings() != null && !findingChurnList.getAddedFindings().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.ADDED_FINDINGS);
			}

			// FINDINGS_IN_CHANGED_CODE is activated when the churn list has findings in changed
			// code.
			if (findingChurnList.getAddedFindings() != null && !findingChurnList.getFindingsInChangedCode().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE);
			}
		}

		return activatedTriggers;
	}

	/**
	 * Returns triggers that are valid regarding the current commit.
	 */
	public EnumSet<EFindingsNotificationTrigger> getActivatedTriggers() {
		// Returns the same set that buildMailContent iterates, so changing it also changes the
		// mail body.
		return activatedTriggers;
	}

	/**
	 * Returns the findings churn list for the current commit.
	 */
	public @Nullable FindingChurnList getFindingChurnList() {
		// May be null when no churn list was found for the commit; callers must check.
		return findingChurnList;
	}

}
