/*
 * Defines a hidden server option in the backup category that stores one flag, whether the user has
 * acknowledged the backup settings, and reads that flag back from the global server option index.
 * The flag defaults to false, validation accepts every value, and the annotation marks the option
 * as contained in backups.
 */
package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An option that indicates whether the backup settings are acknowledged by the user or not.
 */
@ExportToTypeScript
@Option(id = DefaultBackupSettingsAcknowledgedOption.OPTION_ID, name = "", type = EOptionType.SERVER,
		hidden = true, category = EOptionCategory.BACKUP)
@IndexValueClass(containedInBackup = true)
public class DefaultBackupSettingsAcknowledgedOption implements IOption {

	public static final String OPTION_ID = "acknowledge-backup-settings";

	private static final long serialVersionUID = 1;

	@JsonProperty("acknowledged")
	@OptionFieldDescription(name = "")
	public boolean acknowledged = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Returning null reports no validation error, since a single boolean has no invalid state
		// to check.
		return null;
	}

	/**
	 * Returns true if the backup settings are acknowledged by the user.
	 */
	public static boolean areBackupSettingsAcknowledged(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Opens the server option index from global storage so that the registry can look up the
		// stored option by its id.
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		IOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				DefaultBackupSettingsAcknowledgedOption.class, serverOptionIndex);
		// The cast relies on the registry returning an instance of the class that was passed to
		// it.
		return ((DefaultBackupSettingsAcknowledgedOption)option).acknowledged;
	}
}
