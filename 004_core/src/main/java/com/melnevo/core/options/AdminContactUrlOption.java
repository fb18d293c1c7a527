/*
 * Server option holding one free-text URL for reaching the administrator; it serializes to JSON as
 * "url" and defaults to an empty string. The static helper opens the global server option index
 * from the storage system and reads the value through the ServerOptionRegistry singleton.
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
 * Option to set the admin contact URL.
 */
@ExportToTypeScript
@Option(
		id = AdminContactUrlOption.OPTION_ID,
		name = AdminContactUrlOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = 300)
@IndexValueClass(containedInBackup = true)
public class AdminContactUrlOption implements IOption {

	/**
	 * Fixed serial version, because ServerOptionRegistry copies option values with
	 * cloneBySerialization and stored values must stay readable.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	/** The option ID. */
	public static final String OPTION_ID = "admin.contact.url";

	/** The option name. */
	public static final String OPTION_NAME = "Admin Contact";

	/** URL to contact the administrator. */
	@JsonProperty("url")
	@OptionFieldDescription(name = "Admin contact URL", description =
			"A URL to contact the administrator, e.g. a website (http://support.acme.com) or the admin's mail address "
					+ "(mailto:admin@acme.com)")
	public String url = "";

	/**
	 * Any text is accepted here, including the empty default; unlike BaseUrlOption, no URL format
	 * check is made.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Get admin contact info. */
	public static String getAdministratorContactInformation(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		// getServerOption passes a null selector, so this asks for the single, non-multi value in
		// the server category.
		AdminContactUrlOption adminContactUrlOption = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				AdminContactUrlOption.class, optionIndex);
		// The raw string is returned without trimming or adding a trailing slash, unlike
		// BaseUrlOption.getBaseUrl.
		return adminContactUrlOption.url;
	}

}
