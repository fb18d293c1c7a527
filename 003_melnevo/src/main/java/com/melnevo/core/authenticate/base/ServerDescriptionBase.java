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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Description for how a Melnevo instance accesses an user-provider server, such as SAML, Crowd or LDAP.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class ServerDescriptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * The server name for each user delegate server.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Retrieve users from the following servers")
	public String userServer;

	public abstract EAuthenticationTool getAuthenticationTool();

	/** Whether this is an "empty" option. */
	public abstract boolean isEmpty();

	/**
	 * userServer is a serialized list of server references, and the same string is checked by
	 * validate.
	 */
	public List<ServerReference> getUserDelegateServers() {
		return ServerReference.parse(userServer);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		ServerOptionIndex optionIndex = storageInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		// Returns null when there are no issues, following the IOption validate convention.
		Optional<String> userServerIssues = ServerReference.validate(userServer, optionIndex, "User server");
		return userServerIssues.orElse(null);
	}

	/**
	 * Looks up the server option and returns it as a {@link NamedServer}.
	 * If the server option is not available or empty, returns {@code null}.
	 */
	public static <ServerDescription extends ServerDescriptionBase> @Nullable
	NamedServer<ServerDescription> getServer(ServerOptionIndex optionIndex,
											 EAuthenticationTool authenticationTool, Class<ServerDescription> descriptionClass,
											 String serverName) throws StorageException {
		ServerDescription serverDescription = ServerOptionRegistry.getInstance()
				.getServerMultiOption(AuthenticationToolUtils.getOptionName(authenticationTool), serverName,
						descriptionClass, optionIndex);

		// A configured but empty option is treated the same as a missing one, so callers only have
		// to check for null.
		if (serverDescription == null || serverDescription.isEmpty()) {
			return null;
		}

		return new NamedServer<>(serverName, serverDescription);
	}
}
