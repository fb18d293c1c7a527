package com.melnevo.core.option.server;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionDescriptor;
import com.melnevo.core.option.OptionRegistryBase;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * A global singleton for all {@link IOption}s that are available in the server, i.e. all options that are available to
 * all configurations of all projects. All options are currently globally visible, defining them per project is not
 * supported.
 */
@ApplicationScoped
public class ServerOptionRegistry extends OptionRegistryBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Category under which server options are stored. */
	public static final String SERVER_OPTION_CATEGORY = "server";

	private static final String HIDDEN_OPTIONS_KEY = "hidden";

	/** Server options loaded from the InstanceConfig file. */
	private Map<String, IOption> optionsFromConfig = Collections.emptyMap();

	/** JSON options loaded from the InstanceConfig file. */
	private Map<String, JsonNode> optionNodesFromConfig = Collections.emptyMap();

	/** All server option identifiers that are hidden through the config file. */
	private final Set<String> hiddenOptionIds = new HashSet<>();

	/* package */ ServerOptionRegistry() {
		super(EOptionType.SERVER);
	}

	/**
	 * Returns the singleton instance of this registry.
	 */
	public static ServerOptionRegistry getInstance() {
		// Looked up through CDI on every call, so it only works inside a running CDI container.
		return CDI.current().select(ServerOptionRegistry.class).get();
	}

	/**
	 * Resets the singleton instance for testing purposes.
	 */
	@TestOnly
	public static void resetSingletonInstanceForTesting() {
		Instance<ServerOptionRegistry> instance = CDI.current().select(ServerOptionRegistry.class);
		// Destroying the application-scoped bean makes the next lookup create a fresh registry
		// with empty config state.
		instance.destroy(instance.get());
	}

	/**
	 * Returns the server option value for an option that is meant to exist multiple times and needs to be selected (at
	 * runtime) by the given {@code multiOptionSelector}. The {@code optionId} must denote the ID as declared by the
	 * option class itself, while {@code multiOptionSelector} can be a selector chosen by the user (this is called the
	 * 'name' in the UI) or a name defined by the option itself. If there is no such value, {@code null} is returned.
	 */
	public <T extends IOption> T getServerMultiOption(String optionId, String multiOptionSelector,
			Class<T> expectedClass, ServerOptionIndex index) throws StorageException {
		return super.getOption(SERVER_OPTION_CATEGORY, optionId, multiOptionSelector, expectedClass, index);
	}

	/**
	 * Returns a map from server option names to server option values for a particular {@code optionId}, where multiple
	 * values of the same option are allowed.
	 */
	public static Map<String, IOption> getServerMultiOptionAll(String optionId, ServerOptionIndex index)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getConfiguredServerOptions(optionId, index);
	}

	/**
	 * Returns all defined server options starting with the prefix, themselves and overriddden by options from the
	 * config file
	 * 
	 * @see #getServerOptions(String, ServerOptionIndex)
	 */
	public Map<String, IOption> getConfiguredServerOptions(String optionIdPrefix, ServerOptionIndex index)
			throws StorageException {
		// Storage keys have the form "server:<optionId>", e.g. prefix "foo" becomes "server:foo".
		String storageKeyPrefix = SERVER_OPTION_CATEGORY + ":" + optionIdPrefix;
		Map<String, IOption> options = index.getOptionsStartingWith(storageKeyPrefix).toMap();

		PairList<String, IOption> optionsFromConfigFile = new PairList<>();
		appendDirectOptions(storageKeyPrefix, optionsFromConfigFile);
		// Config-file entries are added after the stored ones, so they replace stored values with
		// the same key.
		options.putAll(optionsFromConfigFile.toMap());

		return options;
	}

	/**
	 * Returns all configured server options for which the option class's ID (the one declared by the annotation)
	 * matches the given {@code optionIdPrefix}. Can handle whole option classes as well as just a multi option. If the
	 * option class is specified, then all configured options that have that class's ID as their prefix are returned.
	 */
	public Map<String, IOption> getServerOptions(String optionIdPrefix, ServerOptionIndex index)
			throws StorageException {
		return super.getOptions(SERVER_OPTION_CATEGORY + ":" + optionIdPrefix, index, false, true);
	}

	/**
	 * Returns the server option value for an single-valued option. The {@code optionId} must denote the ID as declared
	 * by the option class itself. If there is no such value, {@code null} is returned.
	 */
	public <T extends IOption> T getServerOption(String optionId, Class<T> expectedClass,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		return super.getOption(SERVER_OPTION_CATEGORY, optionId, null, expectedClass, serverOptionIndex);
	}

	/**
	 * Returns all server options
	 */
	public static Map<String, IOption> getAllServerOptions(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		return ServerOptionRegistry.getInstance().getOptions(SERVER_OPTION_CATEGORY, optionIndex, true, true);
	}

	/**
	 * Loads server option settings from a JSON object that specifies the options by their ID as specified in the option
	 * class.
	 * 
	 * @param configFileContent
	 *            a JSON object of option values. Its keys are names for option entries. One key can be the string
	 *            'hidden', which is followed by a list of option selectors that should be hidden. The other keys are
	 *            configuration option IDs. Each value must either be a parameter-less option (as described by its
	 *            option class) or a JSON object containing the data fields of an option.
	 * 
	 * @returns The server config options which changed when this method was invoked. Parsing errors are logged and
	 *          result in an empty map.
	 */
	public Map<String, IOption> loadServerOptionsFromFileContent(String configFileContent) {
		// Empty or missing content clears hidden ids and config options, reporting all previously
		// configured options as changed.
		if (configFileContent == null || configFileContent.isEmpty()) {
			LOGGER.warn("Attempt to load server options with no config file content");
			hiddenOptionIds.clear();
			return replaceOptionsFromConfig(Collections.emptyMap(), Collections.emptyMap());
		}

		JsonNode node;
		try {
			node = JsonUtils.getJsonMapper().readTree(configFileContent);
		} catch (JacksonException e) {
			LOGGER.error("Server options config file could not be parsed (invalid JSON): {}", e.getMessage());
			return Collections.emptyMap();
		}

		if (!node.isObject()) {
			LOGGER.error("Server options config file did not contain a JSON object as expected!");
			return Collections.emptyMap();
		}

		// Cleared only once the content is a valid JSON object, because fillOptionsMap refills the
		// set as it goes.
		hiddenOptionIds.clear();
		Map<String, JsonNode> optionNodes = new HashMap<>();
		return replaceOptionsFromConfig(fillOptionsMap(node, optionNodes), optionNodes);
	}

	/**
	 * Stores the new server options and returns those that changed in the first place. These changed options be either
	 * actually new options or ones that were removed from the config. In that case, the old options are returned.
	 */
	private Map<String, IOption> replaceOptionsFromConfig(Map<String, IOption> options,
			Map<String, JsonNode> optionNodes) {
		Map<String, IOption> changedOptions = new HashMap<>();
		// The union covers both added and removed entries; changes are detected by comparing raw
		// JSON nodes, not parsed options.
		for (String optionId : CollectionUtils.unionSet(optionNodesFromConfig.keySet(), optionNodes.keySet())) {
			if (Objects.equals(optionNodesFromConfig.get(optionId), optionNodes.get(optionId))) {
				// Option is the same.
				continue;
			}

			// Option has changed (or been removed from the config).
			changedOptions.put(optionId, Objects.requireNonNullElse(options.get(optionId),
					optionsFromConfig.get(optionId)));
		}

		optionsFromConfig = options;
		optionNodesFromConfig = optionNodes;
		return changedOptions;
	}

	/**
	 * Validates all server options loaded from the config file and logs an error summary message with all error
	 * messages of any options that failed validation. Any exceptions that occur during the validation will be caught
	 * and in those cases, a message about this will be logged for that option.
	 * 
	 * @returns true if there were no validation errors and no exceptions, false otherwise.
	 */
	public boolean attemptFileConfigOptionsValidationAndLog(@Nullable IStorageInfo storageInfo,
			@Nullable InstanceConfiguration instanceConfiguration) {
		List<String> errors = new ArrayList<>();
		List<String> failures = new ArrayList<>();

		for (Map.Entry<String, IOption> entry : optionsFromConfig.entrySet()) {
			try {
				String message = entry.getValue().validate(storageInfo, instanceConfiguration);
				if (message != null && !message.isEmpty()) {
					errors.add(entry.getKey() + ": " + message);
				}
			} catch (Throwable e) {
				failures.add(entry.getKey() + " (" + e.getMessage() + ")");
			}
		}

		if (!errors.isEmpty()) {
			LOGGER.error("Encountered %d validation %s in config file options (%d %s loaded):\n%s".formatted(
					errors.size(), StringUtils.pluralize("error", errors.size()), optionsFromConfig.size(),
					StringUtils.pluralize("option", optionsFromConfig.size()), StringUtils.concat(errors, "\n")));
		}

		if (!failures.isEmpty()) {
			LOGGER.info("The validation for some config file options was not performed:\n"
					+ StringUtils.concat(failures, "\n"));
		}

		// Returns true when no options are loaded from the config.
		return errors.isEmpty() && failures.isEmpty();
	}

	/** Fills the options map with the options that are described in the provided JSON node. */
	private Map<String, IOption> fillOptionsMap(JsonNode node, Map<String, JsonNode> optionNodes) {
		Map<String, IOption> result = new HashMap<>();
		Iterator<Map.Entry<String, JsonNode>> fieldIterator = node.properties().iterator();

		while (fieldIterator.hasNext()) {
			Map.Entry<String, JsonNode> field = fieldIterator.next();
			String optionName = field.getKey();

			try {
				// A "hidden" entry is never parsed as an option; it only adds to hiddenOptionIds.
				if (optionName.equals(HIDDEN_OPTIONS_KEY)) {
					// The value of this key is a list of option IDs that should be hidden.
					hiddenOptionIds.addAll(
							JsonUtils.getJsonMapper().readerFor(JsonUtils.getJavaListType(String.class))
									.readValue(field.getValue()));
					continue;
				}

				// Looks up the descriptor by option name only, so an entry with a multi option
				// selector resolves to its option class.
				OptionDescriptor descriptor = getOptionDescriptor(
						extractOptionNameAndSelector(optionName).getFirst());
				if (descriptor == null) {
					LOGGER.error("No server option descriptor found for option name: {}", optionName);
					continue;
				}

				// An unparsable or unknown entry is logged and skipped, so the other entries still
				// load.
				IOption option = JsonUtils.getJsonMapper().readerFor(descriptor.getOptionClass())
						.readValue(field.getValue());
				result.put(optionName, option);
				// The raw node is recorded only for entries that parsed, so failed entries never
				// count as changed.
				optionNodes.put(optionName, field.getValue());
			} catch (JacksonException e) {
				LOGGER.error("Could not parse option stored for name {}: {}", optionName, e.getMessage());
			}
		}

		return result;
	}

	@Override
	protected @Nullable IOption getOptionValueOverride(String optionCategory, String optionId,
			String multiOptionSelector) {
		String key = optionId;
		if (multiOptionSelector != null) {
			key = buildMultiOptionId(key, multiOptionSelector);
		}

		IOption value = optionsFromConfig.get(key);
		if (value == null) {
			return null;
		}

		// A copy is returned so callers cannot change the option held in the config map.
		return SerializationUtils.cloneBySerialization(value);
	}

	@Override
	protected void appendDirectOptions(String optionPrefix, PairList<String, IOption> optionList) {
		for (Map.Entry<String, IOption> entry : optionsFromConfig.entrySet()) {
			// Keys in optionsFromConfig have no category, so the prefix is added before comparing
			// with the storage-style optionPrefix.
			String fullOptionName = SERVER_OPTION_CATEGORY + ":" + entry.getKey();

			if (fullOptionName.startsWith(optionPrefix)) {
				optionList.add(fullOptionName, SerializationUtils.cloneBySerialization(entry.getValue()));
			}
		}
	}

	@Override
	protected boolean isOverridden(OptionDescriptor optionDescriptor) {
		return isOverriddenId(optionDescriptor.getId());
	}

	@Override
	protected boolean isOverridden(OptionDescriptor optionDescriptor, String multiOptionSelector) {
		String key = buildMultiOptionId(optionDescriptor.getId(), multiOptionSelector);
		return isOverriddenId(key);
	}

	/** Returns true if the given {@code optionId} is overridden in the config. */
	private boolean isOverriddenId(String optionId) {
		// Hidden ids and config-file entries both count as overridden.
		return hiddenOptionIds.contains(optionId) || optionsFromConfig.containsKey(optionId);
	}

}
