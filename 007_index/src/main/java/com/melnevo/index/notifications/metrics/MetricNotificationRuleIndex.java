/*
 * Stores the metric notification rules of users in a global index named metric-notification-rules,
 * kept compressed and included in backups; MetricNotifier opens it and reads all entries through
 * the inherited getAllNotificationRules.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationRuleIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The index for storing per project user's {@link MetricNotificationRule} rules.
 */
@Index(name = "metric-notification-rules", options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class MetricNotificationRuleIndex extends NotificationRuleIndexBase<MetricNotificationRules> {

	public MetricNotificationRuleIndex(IStore parentStore) {
		super(parentStore);
	}
}
