/*
 * Renders the subject and HTML body of a metric threshold mail into an in-memory string through
 * HTMLWriter. buildContent emits a heading, the commit information, a bulleted list with one item
 * per violated rule and a closing text pointing to the commit. The commit, project-name and
 * closing parts come from inherited helpers of NotificationMailHelperBase. Each build call creates
 * its own StringWriter and HTMLWriter, so nothing carries over from one mail to the next apart
 * from the notification context.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Builds an email about violated {@link MetricNotificationRule}s.
 */
public class MetricNotificationMailHelper extends NotificationMailHelperBase {

	public MetricNotificationMailHelper(
			NotificationContext notificationContext) throws StorageException {
		super(notificationContext);
	}

	/**
	 * Build subject
	 */
	public String buildSubject() {
		// The subject combines the commit revision with the readable project name, e.g. revision
		// abc123 in project Core gives "...matched for commit abc123 (Project: Core)".
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		writer.addText("Your Melnevo notification rules matched for commit ");
		writer.addText(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addText(" (Project: " + getProjectReadableName() + ")");
		// The writer is closed before toString is read so that all written text has reached
		// stringWriter.
		writer.close();

		return stringWriter.toString();
	}

	/**
	 * Build content
	 */
	public String buildContent(List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendMailContent(writer, rulesToInfos);
		writer.close();

		return stringWriter.toString();
	}

	private void appendMailContent(HTMLWriter writer, List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addClosedTextElement(EHTMLElement.H3, "Metric Threshold Violation");
		appendCommitInformation(writer);
		writer.addClosedElement(EHTMLElement.BR);
		appendRulesBlock(writer, rulesToInfos);
		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);
		appendViewCommitInMelnevoText(writer);
	}

	/**
	 * An empty list still yields the intro text and an empty UL element; MetricNotifier only calls
	 * buildContent when at least one rule was violated.
	 */
	private static void appendRulesBlock(HTMLWriter writer, List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addText("The following rules applied: ");

		writer.openElement(EHTMLElement.UL);
		for (MetricNotificationRuleToViolationInfo ruleToInfo : rulesToInfos) {
			appendRuleSummary(writer, ruleToInfo);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	private static void appendRuleSummary(HTMLWriter writer, MetricNotificationRuleToViolationInfo ruleToInfo) {
		MetricNotificationRule rule = ruleToInfo.getRule();
		NotificationThresholdViolationInfo info = ruleToInfo.getInfo();

		writer.openElement(EHTMLElement.LI);
		// One item reads, for example: "LOC rule: Violation of threshold '100.0' (Lines of Code)",
		// followed by a line break and the values, with the threshold shown through its toString.
		writer.addText(rule.getRuleName() + ": ");
		writer.addText("Violation of threshold ");
		writer.addText("'" + info.getCurrentThreshold().toString() + "'");
		writer.addText(" (" + rule.getMetricName() + ")");
		writer.addClosedElement(EHTMLElement.BR);
		// The previous value may be missing; then the item shows only "Current value: 120.0."
		// instead of "Old value: 90.0. Current value: 120.0."
		Double oldValue = info.getPreviousValue();
		if (oldValue != null) {
			writer.addText("Old value: ");
			writer.addClosedTextElement(EHTMLElement.B, oldValue.toString());
			writer.addText(". ");
		}
		writer.addText("Current value: ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentValue().toString());
		writer.addText(".");
		writer.closeElement(EHTMLElement.LI);
	}
}
