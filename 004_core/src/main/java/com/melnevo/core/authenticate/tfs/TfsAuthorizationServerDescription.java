/*
 * Configuration option for one Azure DevOps authorization server, of which several may exist,
 * naming a stored credentials account, the user property used as login and a synchronization
 * schedule. Validation runs the base checks, then requires an account name and a separate user
 * server, looks up the credentials and finally opens a connection to prove access. The first
 * failing check returns its message; null means the description is valid.
 */
package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.core.tfs.TfsException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@Option(id = TfsAuthorizationServerDescription.OPTION_ID, name = "Azure DevOps Authorization", multiOption = true, orderingHint = 200, category = EOptionCategory.AUTH, type = EOptionType.SERVER)
@IndexValueClass(containedInBackup = true)
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "auth.tfs.server";

	@OptionFieldDescription(name = "The Azure DevOps Server account")
	@JsonProperty("accountCredentialsName")
	public String accountCredentialsName;

	@OptionFieldDescription(name = "The property for the user login", description = "If a user has no value stored with "
			+ "this property the user will be ignored for import. "
			+ "Leave empty for default behavior (DN for Windows accounts and E-Mail for other account types). ")
	@JsonProperty("userLoginName")
	public String userLoginName;

	/** The schedule according to which to update the server's data */
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = TfsAuthorizationSynchronizeTriggerAuto.class)
	@JsonProperty("updateSchedule")
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public boolean isEmpty() {
		// Only the account name decides emptiness; a description with just a schedule or login
		// property still counts as empty.
		return StringUtils.isEmpty(accountCredentialsName);
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		String superError = super.validate(storageInfo, instanceConfiguration);
		if (superError != null) {
			return superError;
		}
		if (StringUtils.isEmpty(accountCredentialsName)) {
			return "Account name missing";
		}
		// userServer comes from the base class; this server only authorizes, so the users
		// themselves must come from another server.
		if (StringUtils.isEmpty(userServer)) {
			return "TFS can only be used for authorization, please specify an user server";
		}
		ExternalCredentialsIndex externalCredentialsIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = getAccountCredentials(externalCredentialsIndex);
		if (credentials == null) {
			return "Provided account credentials do not exist, please create account credentials '"
					+ accountCredentialsName + "' first";
		}

		try {
			// try-with-resources closes the connection even when validateAccess throws.
			try (TfsConnection connection = new TfsConnection(credentials)) {
				TfsConnection.validateAccess(connection.getVersionControlClient());
			}
		} catch (ConnectorValidationException | TfsException e) {
			return "Could not validate connection: " + e.getMessage();
		}
		return null;
	}

	/**
	 * Returns whatever the index holds for the account name, which may be null when no such
	 * account is stored; both callers shown check for that.
	 */
	public ExternalCredentials getAccountCredentials(ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(accountCredentialsName);
	}
}
