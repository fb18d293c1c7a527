package com.melnevo.core.authenticate.base;

/** Base class for strategies that import users from a server. */
public abstract class ImportUsersStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolStrategyBase<ServerDescription> implements IImportUsersStrategy {

	/**
	 * Adds no state; it only binds the server to the strategy.
	 */
	protected ImportUsersStrategyBase(NamedServer<ServerDescription> server) {
		super(server);
	}

}
