package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Server option to enforce the global default storage backend on all projects.
 */
@Option(id = GloballyEnforceDefaultStorageOption.OPTION_ID, name = GloballyEnforceDefaultStorageOption.OPTION_NAME, hidden = true, type = EOptionType.SERVER, category = EOptionCategory.EXTERNAL_UPLOADS, orderingHint = 1_000_000)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class GloballyEnforceDefaultStorageOption implements IOption {

	/** Unique serial version id. */
	private static final long serialVersionUID = 1L;

	/**
	 * Default for whether to enforce the default storage backend on all projects.
	 */
	public static final boolean DEFAULT_VALUE = false;

	/** The unique id of the option. */
	public static final String OPTION_ID = "enforce-global-default-storage";

	/** The name to display for the option in the UI. */
	public static final String OPTION_NAME = "If this is enabled, the global default storage backend configured is enforced on all projects.";

	/**
	 * Not enforcing is the default, which keeps this constructor in line with DEFAULT_VALUE.
	 */
	public GloballyEnforceDefaultStorageOption() {
		enforceDefaultGlobally = false;
	}

	public GloballyEnforceDefaultStorageOption(boolean enforceDefaultGlobally) {
		this.enforceDefaultGlobally = enforceDefaultGlobally;
	}

	/**
	 * Whether to enforce the default external storage backend setting.
	 */
	@JsonProperty("enforceDefaultGlobally")
	public boolean enforceDefaultGlobally;

	/**
	 * Any value is accepted. A null return means no validation error.
	 */
	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		return null;
	}


	/**
	 * The option is looked up under the "server" scope. If it is not stored, the result is false,
	 * which matches DEFAULT_VALUE.
	 */
	public static boolean readFrom(ServerOptionIndex optionIndex) throws StorageException {
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getOption("server",
								  GloballyEnforceDefaultStorageOption.OPTION_ID, null,
								  GloballyEnforceDefaultStorageOption.class, optionIndex))
						  .map(option -> option.enforceDefaultGlobally)
						  .orElse(false);
	}
}
