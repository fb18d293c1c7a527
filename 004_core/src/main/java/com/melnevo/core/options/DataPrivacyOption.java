/*
 * Server option with one flag that limits the commit log shown to developers to their own commits;
 * it defaults to false and serializes as "limitDevelopersLogToOwnCommits". The static getter opens
 * the global server option index from the storage system and reads the value through the
 * ServerOptionRegistry singleton.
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

import java.io.Serial;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration options for data privacy.
 */
@ExportToTypeScript
@Option(
		id = DataPrivacyOption.OPTION_ID,
		name = DataPrivacyOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = 1000)
@IndexValueClass(containedInBackup = true)
public class DataPrivacyOption implements IOption {

	/**
	 * Fixed serial version, because the registry copies option values by Java serialization.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	/** The option ID. */
	public static final String OPTION_ID = "ts.data-privacy";

	/** The option name. */
	public static final String OPTION_NAME = "Data Privacy Settings";

	/**
	 * With the false default, the log is not limited unless a stored or config-file value sets the
	 * flag.
	 */
	@JsonProperty("limitDevelopersLogToOwnCommits")
	@OptionFieldDescription(name = "Limit log to own commits for developers")
	public boolean limitDevelopersLogToOwnCommits = false;

	/**
	 * A single boolean has no invalid state, so validation returns null.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Get data privacy option. */
	public static DataPrivacyOption getDataPrivacyOption(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// Unlike BlacklistingOption's getter, the registry's result is returned unchanged, with no
		// default instance substituted.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, DataPrivacyOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}
}
