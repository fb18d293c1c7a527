/*
 * Server option describing an Azure DevOps connection used only for authorization, stored as a
 * multi-valued server option. It holds an external account name, an optional user login property
 * and a synchronization schedule. Validation runs the base checks and then requires a user server
 * and an account name. It then looks the account up in the global ExternalAccountIndex and finally
 * opens a live connection to check repository access. The connection factory is transient and is
 * rebuilt after Java deserialization so that validation also works on restored instances.
 */
package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.ITfsConnectionFactory;
import com.melnevo.core.tfs.TfsException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Optional;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Option type for Azure DevOps Authorization via {@link ServerOption}
 */
@ExportToTypeScript
@Option(id = TfsAuthorizationServerDescription.OPTION_ID, name = "Azure DevOps Authorization",
		type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
@NullMarked
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	/** Option ID */
	public static final String OPTION_ID = "auth.tfs.server";

	private static final long serialVersionUID = 1L;

	/**
	 * Name of an entry in ExternalAccountIndex; when it is null or empty the description counts as
	 * empty and validation fails.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "The Azure DevOps Server account")
	public @Nullable String accountName;

	@JsonProperty
	@OptionFieldDescription(name = "The property for the user login",
			description = "If a user has no value stored with this property the user will be ignored"
					+ " for import. Leave empty for default behavior (DN for Windows accounts and E-Mail for other account types). ")
	public @Nullable String userLoginName;

	/**
	 * Defaults to an empty string rather than null; the annotation ties the schedule to the
	 * TfsAuthorizationSynchronizeTriggerAuto trigger class.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = TfsAuthorizationSynchronizeTriggerAuto.class)
	public @Nullable String updateSchedule = "";

	/**
	 * Excluded from both Jackson and Java serialization, so it is never stored with the option and
	 * has to be restored after reading.
	 */
	@JsonIgnore
	private transient ITfsConnectionFactory tfsConnectionFactory;

	/** Constructor **/
	public TfsAuthorizationServerDescription() {
		this(ITfsConnectionFactory.getInstance());
	}

	/** Constructor **/
	@VisibleForTesting
	/* package */ TfsAuthorizationServerDescription(ITfsConnectionFactory tfsConnectionFactory) {
		// Lets tests inject a factory so that validateConnection does not need a real server.
		this.tfsConnectionFactory = tfsConnectionFactory;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Java deserialization of a Serializable class skips this class's constructors, which
		// leaves the transient factory null; reassigning it here keeps validateConnection from
		// failing on a restored instance.
		tfsConnectionFactory = ITfsConnectionFactory.getInstance();
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(accountName);
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, @Nullable InstanceConfiguration instanceConfiguration)
			throws StorageException {
		String superError = super.validate(storageInfo, instanceConfiguration);
		if (superError != null) {
			return superError;
		}

		// This is checked before the account, so a description with neither a user server nor an
		// account reports only the user-server message.
		if (StringUtils.isEmpty(userServer)) {
			return "TFS can only be used for authorization, please specify a user server";
		}
		if (StringUtils.isEmpty(accountName)) {
			return "Account name missing";
		}

		Optional<ExternalAccount> externalAccount = readAccount(storageInfo);
		if (externalAccount.isEmpty()) {
			return "Referenced account '%s' not found: please create account.".formatted(accountName);
		}

		// Reached only when the account exists; a null result from validateConnection means the
		// description is valid.
		return validateConnection(externalAccount.get());
	}

	private Optional<ExternalAccount> readAccount(IStorageInfo storageInfo) throws StorageException {
		ExternalAccountIndex externalAccountIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ExternalAccountIndex.class);

		return OptionalWithException.ofNullable(accountName)
				.flatMap(externalAccountIndex::getExternalAccount);
	}

	private @Nullable String validateConnection(ExternalAccount externalAccount) {
		// try-with-resources closes the connection whether or not access validation succeeds. Only
		// TfsException is turned into a message; other exceptions propagate to the caller.
		try (ITfsConnection connection = tfsConnectionFactory.createWithExternalAccount(externalAccount)) {
			connection.versionControl().validateRepositoryAccess();
		} catch (TfsException e) {
			return "Could not validate connection: " + e.getMessage();
		}

		return null;
	}
}
