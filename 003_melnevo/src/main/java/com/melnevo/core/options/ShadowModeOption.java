package com.melnevo.core.options;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Option to disable various operations of a Melnevo instance without having to remove them. The typical use case is
 * that there is an existing Melnevo instance and the administrator wants to set up a second, shadow Melnevo
 * instance that is fed with the same data imports but that shall be prevented from exporting any sensitive data
 * into external systems.
 */
@ExportToTypeScript
@Option(id = ShadowModeOption.OPTION_ID, name = ShadowModeOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class ShadowModeOption implements IOption {

	/**
	 * Used only to log the case where the shadow-mode state cannot be read.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "ts.shadow-mode";
	public static final String OPTION_NAME = "Shadow Mode";

	@JsonProperty
	@OptionFieldDescription(name = "Enable Shadow Mode", description = "Disables all notifications and data export "
			+ "of this Melnevo instance. This includes email notifications, merge request annotations, and ABAP imports. This does not include "
			+ "instance monitoring or automatic backups, i.e., shadow-mode instances write automatic backups. Use this option to setup a "
			+ "shadow instance of a running instance.")
	public boolean enabled = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/**
	 * Returns whether Melnevo is running in shadow mode
	 */
	public static boolean isShadowModeEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return isShadowModeEnabled(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	/**
	 * Returns whether Melnevo is running in shadow mode
	 */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		// The result is dereferenced with no null check, so this relies on the registry returning
		// a default option when none is stored.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, ShadowModeOption.class, serverOptionIndex).enabled;
	}

	/**
	 * Returns whether Melnevo is running in shadow mode or assume it is running in shadow mode if the shadow mode
	 * cannot be determined.
	 */
	public static boolean isShadowModeEnabledOrAssumeEnabled(GlobalStorageSystem globalStorageSystem) {
		// Fails closed: a storage error counts as shadow mode, which blocks exports and
		// notifications rather than risking them.
		try {
			return isShadowModeEnabled(globalStorageSystem);
		} catch (StorageException e) {
			LOGGER.warn("Could not determine whether shadow mode is enabled. Assuming that it is.", e);
			return true;
		}
	}

	@TestOnly
	public static void setShadowModeEnabled(boolean enabled, ServerOptionIndex serverOptionIndex) throws StorageException {
		// Writes a whole new option, replacing the stored value; the other fields keep their
		// defaults.
		ShadowModeOption option = new ShadowModeOption();
		option.enabled = enabled;
		ServerOptionRegistry.getInstance().putOption("server", ShadowModeOption.OPTION_ID, null,
				option, serverOptionIndex);
	}
}
