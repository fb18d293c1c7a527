/*
 * Suggests group names by fetching every group name the account can see, sorting the names, and
 * keeping those that contain each whitespace-separated fragment of the input in any case. The
 * names come from TfsAuthorizationUtils, which caches them by account URI for up to an hour, so
 * repeated calls do not query the server each time.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Strategy for tool authentication providers of TFS servers for auto-completing
 * group names.
 */
class TfsGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<TfsAuthorizationServerDescription> {

	private static final Pattern WHITESPACES_PATTERN = Pattern.compile("\\s+");

	private final ExternalAccount credentials;

	/**
	 * Initialises strategy.
	 */
	public TfsGroupAutoCompletionStrategy(NamedServer<TfsAuthorizationServerDescription> server,
										  ExternalAccount credentials) {
		super(server);
		this.credentials = credentials;
	}

	/**
	 * Returns a list of possible auto completions for an incomplete groups name
	 */
	@Override
	protected List<String> getAutoCompletions(String toComplete, int limit)
			throws AuthenticationToolException {
		// For example, "dev team" splits into ["dev", "team"]. Input with leading whitespace also
		// yields an empty first fragment, which every name contains, so it does not narrow the
		// result.
		List<String> parts = Arrays.asList(WHITESPACES_PATTERN.split(toComplete));
		// Sorting happens before limit, so the result is the first matches in natural String
		// order, where uppercase sorts before lowercase. For "dev team" with limit 1, "Dev-Team"
		// and "dev-team" both match, and only "Dev-Team" is returned.
		return TfsAuthorizationUtils.getAllGroupNames(credentials).stream().sorted()
				.filter(name -> parts.stream()
						.allMatch(part -> name.toLowerCase().contains(part.toLowerCase())))
				.limit(limit).collect(Collectors.toList());
	}
}
