package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerManualBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Trigger instantiated by the user to synchronize user data from an LDAP server
 */
public class LDAPSynchronizeTriggerManual extends AuthenticationToolSynchronizeTriggerManualBase {

	/**
	 * No-arg constructor, since this class is also named as a trigger class by the group strategy.
	 */
	public LDAPSynchronizeTriggerManual() {
	}

	@Override
	protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
		return new LDAPProvider(globalStorageSystem, messageBroker);
	}
}
