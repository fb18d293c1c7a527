/*
 * Automatic synchronization trigger referenced by the server description's schedule option; each
 * call builds a new provider from the given storage system and the inherited message broker.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

public class TfsAuthorizationSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	@Override
	protected IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem) {
		return new TfsAuthorizationProvider(globalStorageSystem, messageBroker);
	}
}
