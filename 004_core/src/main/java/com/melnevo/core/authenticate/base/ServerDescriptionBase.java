package com.melnevo.core.authenticate.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Description (configuration) of a certain server. Purpose is to allow different configurations of the same
 * {@link EAuthenticationTool} (implementation).
 * <p>
 * THIS CLASS MUST NEVER BE RENAMED!
 * <p>
 * Classes following this pattern are used to load server configurations. Older versions of this class are identified by
 * their name.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class ServerDescriptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * Used to identify the server/strategy pair to sync from per user group. Syntax:
	 * (EAuthenticationTool:serverName)([,\s*](EAuthenticationTool:serverName)+
	 */
	@JsonProperty("userServer")
	@OptionFieldDescription(name = "Retrieve users from the following servers")
	public String userServer;

	/**
	 * @return the name under which options for this authentication tool are displayed in Melnevo and used in
	 *         identifiers throughout the system. THIS CANNOT BE CHANGED EVER! This will break existing configurations,
	 *         as well as database integrity!
	 */
	public abstract EAuthenticationTool getAuthenticationTool();

	/**
	 * getServer treats an empty description as a server that does not exist.
	 */
	public abstract boolean isEmpty();

	/** Parses the userServer field. */
	public List<ServerReference> getUserDelegateServers() {
		// A null or empty userServer yields an empty list, which means no delegates are used.
		return ServerReference.parse(userServer);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Only the userServer reference is checked; null means no issues, as the option interface
		// expects.
		ServerOptionIndex optionIndex = storageInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		Optional<String> userServerIssues = ServerReference.validate(userServer, optionIndex, "User server");
		return userServerIssues.orElse(null);
	}

	/**
	 * Loads the given server with the given name of the given type.
	 *
	 * @return null if the server does not exist.
	 */
	public static <ServerDescription extends ServerDescriptionBase> @Nullable NamedServer<ServerDescription> getServer(
			ServerOptionIndex optionIndex, EAuthenticationTool authenticationTool,
			Class<ServerDescription> descriptionClass, String serverName) throws StorageException {
		// The option name comes from the authentication tool, so a wrong tool with a correct
		// server name finds nothing.
		ServerDescription serverDescription = ServerOptionRegistry.getInstance().getServerMultiOption(
				AuthenticationToolUtils.getOptionName(authenticationTool), serverName, descriptionClass, optionIndex);
		// Assumes the registry returns an empty description rather than null for an unknown name.
		if (serverDescription.isEmpty()) {
			return null;
		}
		return new NamedServer<>(serverName, serverDescription);
	}
}
