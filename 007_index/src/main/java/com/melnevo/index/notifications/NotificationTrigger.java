/*
 * Runs after a commit is analyzed and sends notifications through the findings, project and metric
 * notifiers in that order. It stops early for work item connector commits, when mails are off or
 * when shadow mode is on, and also when no notification context could be built. It declares extra
 * stores it reads and parallel concurrency.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Runs the findings, project and metric notifiers after a commit was analyzed.
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public void execute() throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		// Work item connector commits produce no notifications.
		if (WiaUtils.isWorkItemConnectorCommit(commit)) {
			return;
		}

		LOGGER.debug("Executing NotificationTrigger on commit {}", commit);

		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class);
		MailNotificationOption mailOptions = MailUtils.getNotificationOption(serverOptionIndex);

		// Mails must be activated and shadow mode off; otherwise nothing is sent.
		if (!mailOptions.isMailsActivated || ShadowModeOption.isShadowModeEnabled(globalPartition)) {
			LOGGER.debug("Returning from NotificationTrigger silently because it is currently deactivated");
			return;
		}

		NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
				indexLayer);
		// A null context means there is nothing to notify for this job.
		if (notificationContext != null) {
			executeNotifiers(notificationContext);
		}
	}

	private void executeNotifiers(NotificationContext notificationContext) throws StorageException {
		// Each notifier gets the same context and alias lookup.
		List<NotifierBase> notifiers = new ArrayList<>();
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		notifiers.add(new FindingsNotifier(notificationContext, userAliasLookup));
		notifiers.add(new ProjectNotifier(notificationContext, userAliasLookup));
		notifiers.add(new MetricNotifier(notificationContext, userAliasLookup));

		for (NotifierBase notifier : notifiers) {
			// A StorageException from one notifier is logged and the next still runs; other
			// exceptions propagate and skip the remaining ones.
			try {
				notifier.checkRulesAndNotify();
			} catch (StorageException e) {
				LOGGER.error("Error while executing notifier", e);
			}
		}
	}

	public boolean canCauseSchedulingConflicts() {
		// Reports that this trigger cannot cause scheduling conflicts.
		return false;
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the repository log, commit alerts and finding churn list to the stores read by the
		// base trigger.
		return CollectionUtils.unionSet(super.getReadStores(),
				Arrays.asList("repository-log", "commit-alerts", "finding-churn-list"));
	}

	public ETriggerConcurrency getConcurrency() {
		// Allows this trigger to run in parallel with others.
		return ETriggerConcurrency.PARALLEL;
	}
}
