/*
 * Offers TFS group names as completions: the input is split on whitespace, and a group name
 * matches only if it contains every piece, ignoring case. Matches are sorted and capped at the
 * limit.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class TfsGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<TfsAuthorizationServerDescription> {

	private final ExternalCredentials credentials;

	public TfsGroupAutoCompletionStrategy(NamedServer<TfsAuthorizationServerDescription> server,
										  ExternalCredentials credentials) {
		super(server);
		this.credentials = credentials;
	}

	@Override
	protected List<String> getAutoCompletions(String toComplete, int limit) throws AuthenticationToolException {
		// Example: "dev team" gives the parts "dev" and "team", so "Team Developers" matches but
		// "Developers" does not.
		List<String> parts = Arrays.asList(toComplete.split("\\s+"));
		// Names come from getAllGroupNames, which is cached per server URI for up to an hour.
		// Sorting comes before limit, so the result holds the alphabetically first matches.
		return TfsAuthorizationUtils.getAllGroupNames(credentials).stream().sorted()
				.filter(name -> parts.stream().allMatch(part -> name.toLowerCase().contains(part.toLowerCase())))
				.limit(limit).collect(Collectors.toList());
	}
}
