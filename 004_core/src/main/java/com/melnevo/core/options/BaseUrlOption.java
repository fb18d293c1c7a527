/*
 * Server option holding the canonical base URL that links to the instance are built from. validate
 * accepts an empty value or any parseable http or https URL and returns error text otherwise. The
 * storage-system overload of getBaseUrl opens the global server option index and delegates to the
 * index overload, which turns an unset value into null and normalises the stored text.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to set the canonical URL of the Melnevo instance, which is used for emails, integrations, etc.
 */
@ExportToTypeScript
@Option(
		id = BaseUrlOption.OPTION_ID,
		name = BaseUrlOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class BaseUrlOption implements IOption {

	/**
	 * Fixed serial version, because the registry copies option values by Java serialization.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	private static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));

	/** The option ID. */
	public static final String OPTION_ID = "baseurl";

	/** The option name. */
	public static final String OPTION_NAME = "Melnevo Instance";

	/** URL. */
	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "Instance Base URL", description = "This value is used to provide links to Melnevo "
			+ "in, for example, notification emails and integrations into code collaboration platforms.")
	public String baseUrl = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty value means the option is unset, which is not an error; getBaseUrl then returns
		// null.
		if (StringUtils.isEmpty(baseUrl)) {
			return null;
		}
		try {
			// java.net.URL throws MalformedURLException for text without a known protocol, e.g.
			// "example.com" with no scheme, which is handled by the catch below.
			URL url = new URL(baseUrl);
			if (SUPPORTED_PROTOCOLS.contains(url.getProtocol().toLowerCase())) {
				return null;
			}
			// The message shows the protocol as written, not lower-cased.
			return "Protocol " + url.getProtocol() + " for base URL not supported!";
		} catch (MalformedURLException e) {
			return "Invalid base URL: " + e.getMessage();
		}
	}

	/** Get base URL option. */
	public static String getBaseUrl(GlobalStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		return getBaseUrl(optionIndex);
	}

	/** Get base URL option. */
	public static String getBaseUrl(ServerOptionIndex optionIndex) throws StorageException {
		// This calls the generic getOption with the server category and a null selector, which is
		// the same request getServerOption makes.
		BaseUrlOption option = ServerOptionRegistry.getInstance().getOption(
				ServerOptionRegistry.SERVER_OPTION_CATEGORY, OPTION_ID, null, BaseUrlOption.class, optionIndex);
		// A missing option and an empty URL both map to null, so callers must handle null.
		if (option == null || StringUtils.isEmpty(option.baseUrl)) {
			return null;
		}
		return StringUtils.ensureEndsWith(option.baseUrl.trim(), "/");
	}
}
