/*
 * Manual Crowd sync trigger, returned by CrowdSynchronizeGroupsAsyncStrategy.getTriggerClass. Each
 * time it needs a provider, it builds a new CrowdProvider from the given storage system and the
 * inherited message broker.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

public class CrowdSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
		return new CrowdProvider(globalStorageSystem, messageBroker);
	}
}
