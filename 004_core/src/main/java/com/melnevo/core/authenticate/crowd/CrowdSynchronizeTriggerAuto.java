/*
 * Scheduled Crowd sync trigger, named as triggerClass in CrowdServerDescription's update schedule
 * option. Each time it needs a provider, it builds a new CrowdProvider from the given storage
 * system and the inherited message broker.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

public class CrowdSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
		return new CrowdProvider(globalStorageSystem, messageBroker);
	}
}
