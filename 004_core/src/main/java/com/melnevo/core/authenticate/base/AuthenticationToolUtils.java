package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.crowd.CrowdProvider;
import com.melnevo.core.authenticate.github.GitHubProvider;
import com.melnevo.core.authenticate.ldap.LDAPProvider;
import com.melnevo.core.authenticate.saml.SamlAuthenticationProvider;
import com.melnevo.core.authenticate.tfs.TfsAuthorizationProvider;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Various utility methods. Mainly for parsing authentication server values.
 */
public class AuthenticationToolUtils {

	/** The name of the parameter that specifies the name of a configured authentication server */
	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	/** The name of the parameter that specifies the type of a configured authentication server */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** The description of the parameter that specifies the name of a configured authentication server */
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";

	/** The description of the parameter that specifies the type of a configured authentication server */
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	/**
	 * Builds the internal name for an authenticator that looks like "{authenticatorIdentifier}:{serverName}".
	 *
	 * @param authenticatorIdentifier
	 * 		Identifier of the authenticator, e.g. "ldap" or "crowd".
	 * @param serverName
	 * 		Name of the server to which the internal name is constructed.
	 * @return Internal name that looks like "ldap:myserver".
	 */
	public static String buildAuthenticator(String authenticatorIdentifier, String serverName) {
		// For example, "ldap" and "myserver" give "ldap:myserver". A ':' in the server name is not
		// escaped.
		return authenticatorIdentifier + ":" + serverName;
	}

	/**
	 * Gets all configured remote server names for a specific {@link EAuthenticationTool}.
	 *
	 * @param authenticationTool
	 * 		LDAP, Crowd or TFS.
	 * @param options
	 * 		Options index of the global storage. Can be opened using {@link GlobalStorageSystem#openGlobalIndex(Class)}
	 * 		with {@link ServerOptionIndex}.
	 * @return A list of all server names configured for the {@link EAuthenticationTool}.
	 */
	public static List<String> getServerNames(EAuthenticationTool authenticationTool,
			ServerOptionIndex options) throws StorageException {
		ArrayList<String> serverNames = new ArrayList<>();
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		Map<String, IOption> serverOptions = serverOptionRegistry
				.getServerOptions(getOptionName(authenticationTool), options);
		// Only keys containing '/' are taken as named server entries; every '/' is removed, so
		// "/srv" becomes "srv".
		for (String entry : serverOptions.keySet()) {
			if (entry.contains("/")) {
				String serverName = entry.replace("/", "");
				serverNames.add(serverName);
			}
		}
		return serverNames;
	}

	/**
	 * Returns the server option name for the authentication tool.
	 *
	 * @param authenticationTool
	 * 		An {@link EAuthenticationTool}.
	 * @return The name of the {@link IOption} for the specific authentication tool.
	 */
	public static String getOptionName(EAuthenticationTool authenticationTool) {
		// The switch lists every constant without a default, so adding a tool stops compilation
		// until it is mapped here.
		return switch (authenticationTool) {
			case SAML -> "auth.saml";
			case LDAP -> "auth.ldap.server";
			case CROWD -> "auth.crowd.server";
			case TFS -> "auth.tfs.server";
			case GITHUB -> "auth.github.server";
			case MELNEVO -> "auth.melnevo.server";
		};
	}

	/**
	 * Determines the provider class based on the {@link EAuthenticationTool}.
	 *
	 * @param authenticationTool
	 * 		LDAP, Crowd or TFS.
	 * @param globalStorageSystem
	 * 		Global storage system.
	 * @param messageBroker
	 *        Message broker
	 * @return An implementation of {@link IAuthenticationToolProvider}.
	 */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool authenticationTool,
			GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		IAuthenticationToolProvider provider;
		// MELNEVO falls to the default branch; the assertion fails, and null is returned only if
		// assertions do not throw.
		switch (authenticationTool) {
			case SAML -> provider = new SamlAuthenticationProvider(globalStorageSystem);
			case LDAP -> provider = new LDAPProvider(globalStorageSystem, messageBroker);
			case CROWD -> provider = new CrowdProvider(globalStorageSystem, messageBroker);
			case TFS -> provider = new TfsAuthorizationProvider(globalStorageSystem, messageBroker);
			case GITHUB -> provider = new GitHubProvider(globalStorageSystem, messageBroker);
			default -> {
				CCSMAssert.fail("Authentication tool is not supported");
				provider = null;
			}
		}
		return provider;
	}

	/**
	 * Determines the connect option of the given remote service type (optionName) with the given server name, where
	 * the server name may be {@code null} or {@code empty}.
	 * <p>
	 * Note that existence of the server name will be checked, and if it does not exists, a {@link BadRequestException} is thrown.
	 * <p>
	 * If no server name is provided, the method tries to load the only server configured for the given remote service type and returns it.
	 * If there are multiple or no servers configured for the type, a {@link BadRequestException} is thrown.
	 *
	 * @param optionName
	 * 		Option id of the connect option.
	 * @param serverName
	 * 		Name to be checked for existence for this authenticator.
	 * @param serverOptionIndex
	 * 		The server option index which contains both the list of authenticators to check for the connect option name
	 * 		and names of the server options to determine which servers exist.
	 * @param optionClazz
	 * 		Class of the connect option. Used for checking the class of objects retrieved from the index.
	 * @param <T>
	 * 		Type of the connect option.
	 * @return Pair of the server name and the connect option of that server.
	 */
	public static <T extends IOption> Pair<String, T> determineConnectOption(String optionName, String serverName,
			ServerOptionIndex serverOptionIndex, Class<T> optionClazz) throws StorageException {
		// A null or empty name triggers auto-selection of the single configured server.
		if (StringUtils.isEmpty(serverName)) {
			// No remote service has been selected -> if there is only one, it will still be chosen.
			Collection<Map.Entry<String, IOption>> authenticationToolOptions = ServerOptionRegistry
					.getServerMultiOptionAll(optionName, serverOptionIndex).entrySet();
			if (authenticationToolOptions.isEmpty()) {
				// When nothing is configured the user is pointed to direct login, since a
				// misconfiguration may be the cause.
				throw new BadRequestException(appendAlternativeLoginText(
						"Connection type " + optionName + " is not configured!"));
			} else if (authenticationToolOptions.size() > 1) {
				// With several servers no choice is made, so the call fails rather than picking
				// one at random.
				throw new BadRequestException(
						"A server name must be provided as there are multiple servers specified for connection type " +
								optionName + ".");
			}
			// Exactly one entry exists here, so getAny is deterministic.
			Map.Entry<String, IOption> storedOption = CollectionUtils.getAny(authenticationToolOptions);
			// The server name is taken from the stored option key, so the returned name matches
			// the index even when none was given.
			serverName = OptionRegistryBase.extractOptionNameAndSelector(Objects.requireNonNull(storedOption).getKey())
					.getSecond();
			// checkedCast fails if the stored option is not of optionClazz.
			return new Pair<>(serverName, CCSMAssert.checkedCast(storedOption.getValue(), optionClazz));
		}

		T option = ServerOptionRegistry.getInstance().getServerMultiOption(optionName, serverName, optionClazz,
				serverOptionIndex);
		// An explicitly named server that does not exist is reported as a bad request, never as a
		// fallback to another server.
		if (option == null) {
			throw new BadRequestException(
					appendAlternativeLoginText("Connection type " + optionName + " of name " + serverName + " not found!"));
		}
		return new Pair<>(serverName, option);
	}


	/**
	 * Attaches the alternative login text which instructs the user on least what to do if the faced
	 * error was actually caused not by a login attempt (even if it was) but other reason that is out of
	 * direct control of the user  but can possibly be resolved if the user uses an alternative login
	 * method (Open Directory direct login) whose authentication path is shorter and hence less likely to
	 * hit a problem.
	 *
	 * @param errorMessageOrNull
	 * 		The error message that is about to be presented to the user, if any.
	 * @return An augmented error message instructing the user on what to do next.
	 */
	public static String appendAlternativeLoginText(String errorMessageOrNull) {
		// A null message is concatenated as the text "null".
		return errorMessageOrNull
				+ " If this issue persists please contact your administrator and use the direct login (i.e. 'Use direct login' below) with your Open Directory credentials instead.";
	}

	/**
	 * Checks whether the passed authenticator identifier is an external one or a built-in one.
	 * E.g. "HashedStored" and "AcceptAll" are internal and "ldap:pseudonymised" is an external one.
	 *
	 * @param authenticatorIdentifier
	 * 		The full authenticator identifier with server name suffix.
	 * @return True if the authenticator identifier points to an external authenticator implementation.
	 */
	public static boolean isExternalAuthenticatorIdentifier(String authenticatorIdentifier) {
		// Only these three exact, case-sensitive names are built-in; any other string, including
		// an empty one, counts as external.
		switch (authenticatorIdentifier) {
			case "HashedStored":
			case "DenyAll":
			case "AcceptAll":
				return false;
		}
		return true;
	}
}
