package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains the melnevo instance id. */
@ExportToTypeScript
@Option(id = InstanceIdOption.OPTION_ID, name = InstanceIdOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.OTHER, hidden = true)
@IndexValueClass(containedInBackup = true)
public class InstanceIdOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Internal option id. */
	public static final String OPTION_ID = "instance-id";

	/** Human readable option name. */
	public static final String OPTION_NAME = "Melnevo instance id";

	/** The unique id of the Melnevo instance. */
	@JsonProperty("id")
	@OptionFieldDescription(name = "The unique id of the Melnevo instance.")
	public String id = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Nothing to validate here
		return null;
	}

	/** Read the melnevo instance id from the database. */
	public static String getId(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Convenience overload that opens the server option index and delegates to the index-based
		// lookup.
		ServerOptionIndex optionIndex = (ServerOptionIndex) globalStorageSystem
				.openGlobalIndex(ServerOptionIndex.class);
		return getId(optionIndex);
	}

	/** Read the melnevo instance id from the database. */
	public static String getId(ServerOptionIndex optionIndex) throws StorageException {
		// Null means no id has been stored yet; callers must handle that case.
		InstanceIdOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_ID, null,
				InstanceIdOption.class, optionIndex);
		if (option == null) {
			return null;
		} else {
			return option.id;
		}
	}

	/**
	 * Makes sure the database contains a melnevo instance id by generating and writing one if not present.
	 */
	public static void ensureIdPresent(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		String id = getId(optionIndex);

		// Both null and "" count as missing, so the default empty id is replaced as well.
		if (StringUtils.isEmpty(id)) {
			InstanceIdOption idOption = new InstanceIdOption();
			// A random UUID is written only when absent, so an existing id is never overwritten
			// and stays stable across restarts.
			idOption.id = UUID.randomUUID().toString();
			ServerOptionRegistry.getInstance().putOption("server", OPTION_ID, null, idOption, optionIndex);
		}
	}
}
