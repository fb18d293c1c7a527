package com.melnevo.core.option.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionDescriptor;
import com.melnevo.core.option.OptionRegistryBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * {@link OptionRegistryBase} implementation for the server level.
 *
 * @see OptionRegistryBase
 * @see EOptionType
 */
public class ServerOptionRegistry extends OptionRegistryBase {

	/**
	 * Used to report config file problems, which are logged rather than thrown so a bad file never
	 * stops startup.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Option category for the "server" category. */
	public static final String SERVER_OPTION_CATEGORY = "server";

	/**
	 * Top-level key in the config file whose value is a JSON string list of option IDs to treat as
	 * overridden, not an option itself.
	 */
	private static final String HIDDEN_OPTIONS_KEY = "hidden";

	/** The single instance of this class. */
	private static ServerOptionRegistry instance;

	/** Loaded options from the external config file. */
	private Map<String, IOption> optionsFromConfig = Collections.emptyMap();

	/** IDs of hidden options from the external config file. */
	private final Set<String> hiddenOptionIds = new HashSet<>();

	/** Constructor. */
	private ServerOptionRegistry() {
		// Binds this registry to server-level options; config file overrides below apply only
		// here.
		super(EOptionType.SERVER);
	}

	/** Returns the single instance of this class. */
	public static synchronized ServerOptionRegistry getInstance() {
		if (instance == null) {
			// Lazy creation under the synchronized method; any options loaded from a file live on
			// this instance.
			instance = new ServerOptionRegistry();
		}
		return instance;
	}

	/** Resets the singleton instance of this class. Should only be used for testing purposes! */
	@TestOnly
	public static void resetSingletonInstanceForTesting() {
		// Replaces the instance without synchronization and drops all loaded config file options
		// and hidden IDs.
		instance = new ServerOptionRegistry();
	}

	/**
	 * See {@link OptionRegistryBase#getOption(String, String, String, Class, IStorage)} for details. The category is
	 * set to {@link #SERVER_OPTION_CATEGORY}.
	 */
	public <T extends IOption> T getServerMultiOption(String optionId, String multiOptionSelector,
			Class<T> expectedClass, ServerOptionIndex index) throws StorageException {
		// Config file values win over the index because the base lookup consults
		// getOptionValueOverride.
		return super.getOption(SERVER_OPTION_CATEGORY, optionId, multiOptionSelector, expectedClass, index);
	}

	/**
	 * See {@link OptionRegistryBase#getOptionsStartingWith(String, IStorage)} for more details. The optionId is
	 * prepended with {@code SERVER_OPTION_CATEGORY + ":"}.
	 */
	public static Map<String, IOption> getServerMultiOptionAll(String optionId,
			ServerOptionIndex index) throws StorageException {

		// An option can be defined in two ways: in the admin settings (stored in the index) or in the external
		// config file. Options from the config file take precedence.

		Map<String, IOption> options = index.getOptionsStartingWith(SERVER_OPTION_CATEGORY + ":" + optionId).toMap();

		// Despite its name, this list is filled from the config file, not from the admin settings.
		PairList<String, IOption> optionsFormAdminSettings = new PairList<>();
		ServerOptionRegistry.getInstance().appendDirectOptions(SERVER_OPTION_CATEGORY + ":" + optionId,
				optionsFormAdminSettings);
		// putAll runs after the index values, so a config file entry with the same full key
		// replaces the stored one.
		options.putAll(optionsFormAdminSettings.toMap());
		return options;
	}

	/**
	 * See {@link OptionRegistryBase#getOptions(String, OptionIndexBase, boolean, boolean)} for details. The prefix is
	 * set to {SERVER_OPTION_CATEGORY}:{optionIdPrefix}, so no separator is appended to it.
	 */
	public Map<String, IOption> getServerOptions(String optionIdPrefix, ServerOptionIndex index)
			throws StorageException {
		// The prefix already ends the category with its separator; overridden options are included.
		return super.getOptions(SERVER_OPTION_CATEGORY + ":" + optionIdPrefix, index, false, true);
	}

	/** See {@link OptionRegistryBase#getOption(String, String, Class, IStorage)} for details. */
	public <T extends IOption> T getServerOption(String optionId, Class<T> expectedClass,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// A null selector means a plain option, so the override key is just the option ID.
		return super.getOption(SERVER_OPTION_CATEGORY, optionId, null, expectedClass, serverOptionIndex);
	}

	/**
	 * See {@link OptionRegistryBase#getOptions(String, OptionIndexBase, boolean, boolean)} for details. The separator is
	 * appended to {SERVER_OPTION_CATEGORY}, so all server options are returned.
	 */
	public static Map<String, IOption> getAllServerOptions(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		return getInstance().getOptions(SERVER_OPTION_CATEGORY, optionIndex, true, true);
	}

	/** Loads the server options from the given file content. */
	public void loadServerOptionsFromFileContent(String configFileContent) {
		// Null or empty content clears both the options and the hidden IDs, unlike parse failures
		// below.
		if (configFileContent == null || configFileContent.isEmpty()) {
			LOGGER.warn("Attempt to load server options with no config file content");
			optionsFromConfig = Collections.emptyMap();
			hiddenOptionIds.clear();
			return;
		}

		JsonNode node;
		try {
			node = JsonUtils.getObjectMapper().readTree(configFileContent);
		} catch (JsonProcessingException e) {
			LOGGER.error("Server options config file could not be parsed (invalid JSON): {}", e.getMessage());
			// On invalid JSON the previously loaded options and hidden IDs stay in effect.
			return;
		}
		if (!node.isObject()) {
			LOGGER.error("Server options config file did not contain a JSON object as expected!");
			// A non-object top level, e.g. an array, also keeps the previous state.
			return;
		}

		// Cleared only now, after parsing succeeded, because fillOptionsMap adds to this set.
		hiddenOptionIds.clear();

		// The map is swapped in whole, so readers see either the old or the new set of options.
		optionsFromConfig = fillOptionsMap(node);
	}

	/** Validates all server options from the external config file and logs the result in case of errors. */
	public boolean attemptFileConfigOptionsValidationAndLog(@Nullable IStorageInfo storageInfo,
			@Nullable InstanceConfiguration instanceConfiguration) {
		List<String> errors = new ArrayList<>();
		List<String> failures = new ArrayList<>();

		for (Map.Entry<String, IOption> entry : optionsFromConfig.entrySet()) {
			try {
				// A null or empty message means the option is valid.
				String message = entry.getValue().validate(storageInfo, instanceConfiguration);
				if (message != null && !message.isEmpty()) {
					errors.add(entry.getKey() + ": " + message);
				}
			} catch (Throwable e) {
				// Any exception, not just validation errors, counts as a skipped check rather than
				// aborting the loop.
				failures.add(entry.getKey() + " (" + e.getMessage() + ")");
			}
		}

		if (!errors.isEmpty()) {
			// For example, 2 errors among 5 options logs "2 validation errors in config file
			// options (5 options loaded)".
			LOGGER.error("Encountered %d validation %s in config file options (%d %s loaded):\n%s".formatted(
					errors.size(), StringUtils.pluralize("error", errors.size()), optionsFromConfig.size(),
					StringUtils.pluralize("option", optionsFromConfig.size()), StringUtils.concat(errors, "\n")));
		}
		if (!failures.isEmpty()) {
			LOGGER.info("The validation for some config file options was not performed:\n"
					+ StringUtils.concat(failures, "\n"));
		}
		// True only if every option validated without error or exception.
		return errors.isEmpty() && failures.isEmpty();
	}

	/**
	 * Builds the option map from the config JSON object, also filling hiddenOptionIds; entries
	 * that fail are logged and skipped.
	 */
	private Map<String, IOption> fillOptionsMap(JsonNode node) {
		Map<String, IOption> result = new HashMap<>();
		for (Iterator<Map.Entry<String, JsonNode>> fieldIterator = node.fields(); fieldIterator.hasNext(); ) {
			Map.Entry<String, JsonNode> field = fieldIterator.next();
			String optionName = field.getKey();

			try {
				// The hidden list is read before any descriptor lookup, so "hidden" is never
				// treated as an option name.
				if (optionName.equals(HIDDEN_OPTIONS_KEY)) {
					hiddenOptionIds.addAll(JsonUtils.getObjectMapper().readerFor(
							JsonUtils.getJavaListType(String.class)).readValue(field.getValue()));
					continue;
				}

				// Keys may carry a selector, e.g. "name/selector"; only the name part picks the
				// descriptor.
				OptionDescriptor descriptor = getOptionDescriptor(extractOptionNameAndSelector(optionName).getFirst());

				if (descriptor == null) {
					LOGGER.error("No server option descriptor found for option name: {}", optionName);
					continue;
				}

				IOption option = JsonUtils.getObjectMapper().readerFor(descriptor.getOptionClass())
						.readValue(field.getValue());
				// The full key, selector included, is stored so lookups by ID and selector can
				// find it.
				result.put(optionName, option);
			} catch (IOException e) {
				// One unparseable entry is skipped; the other entries still load.
				LOGGER.error("Could not parse option stored for name {}: {}", optionName, e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Returns a config file value in place of the stored one, or null if none exists.
	 */
	@Override
	protected @Nullable IOption getOptionValueOverride(String optionCategory, String optionId,
			String multiOptionSelector) {
		String key = optionId;
		if (multiOptionSelector != null) {
			// Builds the same "id/selector" form used as keys in the config file.
			key = key + '/' + multiOptionSelector;
		}
		IOption value = optionsFromConfig.get(key);
		if (value == null) {
			return null;
		}
		// A clone is returned so callers cannot change the shared loaded value.
		return SerializationUtils.cloneBySerialization(value);
	}

	/**
	 * Adds config file options whose full "server:" name starts with the prefix, each as a clone.
	 */
	@Override
	protected void appendDirectOptions(String optionPrefix, PairList<String, IOption> optionList) {
		for (Map.Entry<String, IOption> entry : optionsFromConfig.entrySet()) {
			String fullOptionName = SERVER_OPTION_CATEGORY + ":" + entry.getKey();
			if (fullOptionName.startsWith(optionPrefix)) {
				optionList.add(fullOptionName, SerializationUtils.cloneBySerialization(entry.getValue()));
			}
		}
	}

	/**
	 * Hidden IDs and options set in the file both count as overridden; only the plain ID is
	 * checked, so selector keys do not match.
	 */
	@Override
	protected boolean isOverridden(OptionDescriptor optionDescriptor) {
		return hiddenOptionIds.contains(optionDescriptor.getId())
				|| optionsFromConfig.containsKey(optionDescriptor.getId());
	}
}
