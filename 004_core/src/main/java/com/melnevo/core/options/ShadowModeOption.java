/*
 * Stores one server-wide flag, off by default, that switches the instance into shadow mode. Two
 * static readers return the flag: one opens the server option index from global storage and
 * delegates to the other, which looks the option up in the registry. A test-only writer stores a
 * new option carrying the given flag.
 */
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

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/** Contains the Melnevo shadow mode settings. */
@ExportToTypeScript
@Option(id = ShadowModeOption.OPTION_ID, name = ShadowModeOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class ShadowModeOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Internal option id. */
	public static final String OPTION_ID = "ts.shadow-mode";

	/** Human readable option name. */
	public static final String OPTION_NAME = "Shadow Mode";

	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable Shadow Mode", description = "Disables all notifications and data export of this Melnevo instance." +
			" This includes email notifications, merge request annotations, and ABAP imports." +
			" This does not include instance monitoring or automatic backups, i.e., shadow-mode instances write automatic backups." +
			"Use this option to setup a shadow instance of a running instance.")
	public boolean enabled = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Any flag value is valid, so validation never fails.
		return null;
	}

	public static boolean isShadowModeEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Casts the opened global index to ServerOptionIndex and delegates, so both overloads read
		// the same stored value.
		return isShadowModeEnabled((ServerOptionIndex) globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Looks the option up by id alone, unlike the writer below, which names the 'server' scope
		// explicitly.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, ShadowModeOption.class, serverOptionIndex).enabled;
	}

	@TestOnly
	public static void setShadowModeEnabled(boolean enabled, ServerOptionIndex serverOptionIndex) throws StorageException {
		// Builds a fresh option instead of loading the stored one; since enabled is its only
		// setting, nothing else needs carrying over.
		ShadowModeOption option = new ShadowModeOption();
		option.enabled = enabled;
		// Uses the same 'server' scope and null third key as InstanceIdOption when it writes its
		// option.
		ServerOptionRegistry.getInstance().putOption("server", OPTION_ID, null, option, serverOptionIndex);
	}
}
