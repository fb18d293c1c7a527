/*
 * Scheduled trigger named by the updateSchedule option of LDAPServerDescription. It gives the base
 * class an LDAPProvider built from the global storage system and the inherited message broker.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Trigger for the scheduled, automatic synchronization with an LDAP server.
 */
public class LDAPSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
		return new LDAPProvider(globalStorageSystem, messageBroker);
	}
}
