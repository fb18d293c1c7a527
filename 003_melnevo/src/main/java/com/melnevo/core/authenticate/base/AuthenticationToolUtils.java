/*
 * Collects static helpers shared by the authentication tool providers. Each EAuthenticationTool is
 * mapped to its server option name and to a provider instance, and configured server names are
 * listed from the server option registry. determineConnectOption resolves which configured server
 * option a login request uses, rejecting missing or ambiguous cases with BadRequestException. The
 * class also builds "identifier:server" authenticator strings and classifies authenticator
 * identifiers as external or built-in.
 */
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
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility constants and methods for {@link IAuthenticationToolProvider} implementations.
 */
public final class AuthenticationToolUtils {

	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	/**
	 * Joins with a colon, e.g. ("ldap", "corp") gives "ldap:corp".
	 */
	public static String buildAuthenticator(String authenticatorIdentifier, String serverName) {
		return authenticatorIdentifier + ":" + serverName;
	}

	/**
	 * Returns all configured server names for the given authentication tool.
	 */
	public static List<String> getServerNames(EAuthenticationTool tool, ServerOptionIndex optionIndex) throws StorageException {
		var serverNames = new ArrayList<String>();
		ServerOptionRegistry serverRegistry = ServerOptionRegistry.getInstance();
		// Only keys that contain a slash are kept, with every slash removed, so a key "/corp"
		// yields "corp"; keys without a slash are skipped.
		for (String entry : serverRegistry.getServerOptions(getOptionName(tool), optionIndex).keySet()) {
			if (entry.contains("/")) {
				serverNames.add(entry.replace("/", ""));
			}
		}
		return serverNames;
	}

	/**
	 * Returns the option name for the given authentication tool.
	 */
	public static String getOptionName(EAuthenticationTool authenticationTool) {
		// The switch covers the enum exhaustively with no default, so adding a constant without a
		// case makes it fail to compile.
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
	 * Retrieves the authentication tool provider for given type
	 */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool authenticationTool,
														  GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		// MELNEVO has no provider here and falls into the default branch. If the assertion does
		// not throw, null is returned.
		return switch (authenticationTool) {
			// Each call builds a new provider instance; none is cached.
			case SAML -> new SamlAuthenticationProvider(globalStorageSystem);
			case LDAP -> new LDAPProvider(globalStorageSystem, messageBroker);
			case CROWD -> new CrowdProvider(globalStorageSystem, messageBroker);
			case TFS -> new TfsAuthorizationProvider(globalStorageSystem, messageBroker);
			case GITHUB -> new GitHubProvider(globalStorageSystem, messageBroker);
			default -> {
				CCSMAssert.fail("Authentication tool is not supported");
				yield null;
			}
		};
	}

	/**
	 * Accepts an option name, an optional server name (if absent, a server of the given type is obtained if unique) and
	 * the class of the option. Returns a pair of server name, if missing, and option.
	 */
	public static <T extends IOption> Pair<String, T> determineConnectOption(String optionName, String serverName, ServerOptionIndex optionIndex,
																			 Class<T> optionClazz) throws StorageException {
		// With no server name the option must be unique: zero configured values and more than one
		// both raise BadRequestException, and the single entry's key supplies the server name.
		if (StringUtils.isEmpty(serverName)) {
			Collection<Map.Entry<String, IOption>> allOptionValues = ServerOptionRegistry.getServerMultiOptionAll(
					optionName, optionIndex).entrySet();

			if (allOptionValues.isEmpty()) {
				throw new BadRequestException(
						appendAlternativeLoginText("Connection type " + optionName + " is not configured!"));
			}
			if (allOptionValues.size() > 1) {
				throw new BadRequestException(
						"A server name must be provided as there are multiple servers specified for connection type "
								+ optionName + ".");
			}

			// With exactly one entry left, getAny can only return that entry.
			Map.Entry<String, IOption> randomEntry = CollectionUtils.getAny(allOptionValues);
			// The selector part of the entry key is taken as the server name, and the option value
			// is cast to optionClazz through checkedCast.
			serverName = OptionRegistryBase.extractOptionNameAndSelector(Objects.requireNonNull(randomEntry).getKey()).getSecond();
			return new Pair<>(serverName, CCSMAssert.checkedCast(randomEntry.getValue(), optionClazz));
		}
		// With a name given, the lookup is by name and type; a null result becomes a
		// BadRequestException rather than a null option.
		T option = ServerOptionRegistry.getInstance().getServerMultiOption(optionName,
				serverName, optionClazz, optionIndex);
		if (option == null) {
			throw new BadRequestException(appendAlternativeLoginText(
					"Connection type " + optionName + " of name " + serverName + " not found!"));
		}
		return new Pair<>(serverName, option);
	}

	/**
	 * Appends advice to use the direct login, so messages about missing or unconfigured servers
	 * point users to an alternative.
	 */
	private static String appendAlternativeLoginText(String errorMessage) {
		return errorMessage
				+ " If this issue persists please contact your administrator and use the direct login (i.e. 'Use direct login' below) with your Open Directory credentials instead.";
	}

	/** Returns true iff the given authenticator identifier points to an external authenticator. */
	public static boolean isExternalAuthenticatorIdentifier(String identifier) {
		// Exactly three identifiers are built in; any other string, such as "ldap:corp", counts as
		// external.
		return switch (identifier) {
			case "HashedStored", "DenyAll", "AccessKeyOnly" -> false;
			default -> true;
		};
	}

	/**
	 * Throws so that even reflective instantiation of this static utility class fails.
	 */
	private AuthenticationToolUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
