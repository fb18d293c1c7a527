package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Server option to select the default storage backend to use.
 */
@Option(id = ExternalStorageBackendOption.OPTION_ID, name = ExternalStorageBackendOption.OPTION_NAME, type = EOptionType.SERVER, hidden = true, category = EOptionCategory.EXTERNAL_UPLOADS, orderingHint = 1_000_000)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class ExternalStorageBackendOption implements IOption {

	/** Unique serial version id. */
	private static final long serialVersionUID = 1L;

	/** The unique id of the option. */
	public static final String OPTION_ID = "default-external-storage-backend";

	/** The name to display for the option in the UI. */
	public static final String OPTION_NAME = "Storage backend for external analysis reports";

	/**
	 * With the no-argument constructor no backend is set, so the value stays null.
	 */
	public ExternalStorageBackendOption() {
		this(null);
	}

	public ExternalStorageBackendOption(@Nullable String defaultExternalStorageBackend) {
		this.defaultExternalStorageBackend = defaultExternalStorageBackend;
	}

	/**
	 * The default external storage backend to use, or null if none is set.
	 */
	@JsonProperty("defaultExternalStorageBackend")
	public @Nullable String defaultExternalStorageBackend = null;

	/**
	 * Every value is accepted, including null. A null return means there is no validation error.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		return null;
	}
}
