/*
 * Stores FindingsNotificationRules compressed and included in backups under the name
 * findings-notification-rules; all behaviour comes from the generic base class.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.NotificationRuleIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index implementation for {@link FindingsNotificationRule}
 */
@Index(name = "findings-notification-rules", options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class FindingsNotificationRuleIndex extends NotificationRuleIndexBase<FindingsNotificationRules> {

	// Passes the store to the base class.
	public FindingsNotificationRuleIndex(IStore store) {
		super(store);
	}
}
