/*
 * Holds one TFS/Azure DevOps authorization server setting, with fields bound by Jackson and shown
 * as a multi-entry server option in the auth category. The entry refers to an external account by
 * name and not to stored credentials. validate runs its checks in order and returns the first
 * error message, or null when all pass. The last check resolves the account, opens a live
 * connection and checks repository access.
 */
package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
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
import com.melnevo.core.tfs.TfsConnectionFactory;
import com.melnevo.core.tfs.TfsException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Authenticate against a project collection of an Azure DevOps server / Team
 * Foundation Server instance
 */
@ExportToTypeScript
@Option(id = TfsAuthorizationServerDescription.OPTION_ID, name = "Azure DevOps Authorization", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	public static final String OPTION_ID = "auth.tfs.server";

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the account (configured in external accounts)
	 */
	@JsonProperty("accountName")
	@OptionFieldDescription(name = "The Azure DevOps Server account")
	public String accountName;

	/**
	 * The name of the property for the user login. If it is not set, the default
	 * behavior applies.
	 */
	@JsonProperty("userLoginName")
	@OptionFieldDescription(name = "The property for the user login", description = "If a user has no value stored with this property the user will be ignored for import. Leave empty for default behavior (DN for Windows accounts and E-Mail for other account types). ")
	public String userLoginName;

	/**
	 * The default is an empty string, not null. The ScheduleOption annotation ties this field to
	 * the automatic synchronization trigger class.
	 */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = TfsAuthorizationSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public boolean isEmpty() {
		// Only accountName decides emptiness; an entry with just userLoginName or updateSchedule
		// set still counts as empty.
		return StringUtils.isEmpty(accountName);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Base-class validation runs first, and its error wins over every TFS-specific check.
		String superError = super.validate(storageInfo, instanceConfiguration);
		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(accountName)) {
			return "Account name missing";
		}

		// userServer is inherited; an entry without it is rejected because this tool only supplies
		// authorization.
		if (StringUtils.isEmpty(userServer)) {
			return "TFS can only be used for authorization, please specify an user server";
		}

		ExternalAccountIndex externalAccountIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ExternalAccountIndex.class);
		// A null result means no external account exists under accountName, which the next check
		// reports.
		ExternalAccount credentials = getAccountCredentials(externalAccountIndex);
		if (credentials == null) {
			return "Provided account credentials do not exist, please create account credentials '" + accountName
					+ "' first";
		}

		// try-with-resources closes the connection on every path. Only TfsException becomes a
		// message, and any other exception propagates to the caller.
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(credentials)) {
			connection.versionControl().validateRepositoryAccess();
		} catch (TfsException e) {
			return "Could not validate connection: " + e.getMessage();
		}

		// null signals that every check passed.
		return null;
	}

	/**
	 * Returns the account credentials of this entry.
	 */
	public ExternalAccount getAccountCredentials(IExternalAccountProvider externalAccountProvider)
			throws StorageException {
		// The provider treats a null result from this lookup as an account that is not set up.
		return externalAccountProvider.getExternalAccount(accountName);
	}

}
