/*
 * Suggests Crowd user names for auto-completion by passing the typed prefix and the requested
 * number of completions, together with the server held by the base class, to
 * CrowdUtils.listUserNamesWithPrefix.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;

class CrowdUserAutoCompletionStrategy extends AutoCompletionStrategyBase<CrowdServerDescription> {

	public CrowdUserAutoCompletionStrategy(NamedServer<CrowdServerDescription> server) {
		super(server);
	}

	@Override
	protected List<String> getAutoCompletions(String prefix, int numberOfCompletions)
			throws AuthenticationToolException {
		return CrowdUtils.listUserNamesWithPrefix(getServer(), prefix, numberOfCompletions);
	}

}
