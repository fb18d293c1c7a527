package com.melnevo.core.option;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Handles storing options in a persistent index.
 *
 * <p>
 * The basic principle of handling options is: Register {@link OptionDescriptor#OptionDescriptor
 * option descriptor}, store values according to its type, retrieve values according to its type. This class asserts that
 * values are stored and retrieved with the right types.
 *
 * <p>
 * Options belong to categories, e.g. the server option category. A multi-option descriptor, e.g. "analysis-profile",
 * is shared by many entries which are distinguished by a selector, e.g. "analysis-profile/0". This must be taken into
 * account when storing and retrieving values, i.e. the indexed key used by {@link OptionIndexBase#getOption} (see
 * {@link OptionRegistryBase#getStorageKey}) and for resolving the identified option descriptor (see
 * {@link OptionRegistryBase#extractOptionNameAndSelector}) when
 * arriving at the method {@link OptionRegistryBase#getOptionDescriptor}).
 */
public abstract class OptionRegistryBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separator for parts of the option id */
	public static final String CATEGORY_SEPARATOR = ":";

	/** Separator in ids of OptionDescriptors that have sub-options, e.g. analysis profile  */
	public static final String OPTION_SELECTOR_SEPARATOR = "/";

	/** Map to all known option descriptors. */
	private final Map<String, OptionDescriptor> optionDescriptors = new HashMap<>();

	/**
	 * Discovers and registers all {@link Option} annotated options of the given type.
	 *
	 * @see OptionRegistryBase#registerOptionDescriptor(String, String, Class, boolean, boolean)
	 */
	protected OptionRegistryBase(EOptionType optionType) {
		// Runs from the base constructor, before any subclass field initializers; discovery
		// therefore goes only through methods that read optionDescriptors, which is initialized in
		// this class.
		discoverOptions(optionType);
	}

	/**
	 * Register new option.
	 *
	 * @param optionId the full path of the option. You can categorize your option, by separating the path with
	 *                 the {@link #CATEGORY_SEPARATOR}.
	 * @param optionReadableName the option name. Useful when displaying the option in the front end.
	 * @param optionClass the class of the option. Will be used to serialize/deserialize the option.
	 * @param multiOption whether multiple instances of this option can be stored. If this is false, you can store only
	 *                    a single value for the given optionId. If this is true, you can store multiple values,
	 *                    distinguished
	 *                    by an additional parameter.
	 * @param hidden whether the option should be part of the option descriptors provided to the UI. In any event the
	 *               options can be read and written.
	 */
	public <T extends IOption> void registerOptionDescriptor(String optionId, String optionReadableName,
															 Class<T> optionClass, boolean multiOption, boolean hidden) {
		registerOptionDescriptor(optionId, optionReadableName, optionClass, multiOption, hidden, "");
	}

	/**
	 * Register new option with an optional default multi-option entry name.
	 *
	 * @param optionId                  the full path of the option. You can categorize your option, by separating the path with
	 *                                  the {@link #CATEGORY_SEPARATOR}.
	 * @param optionReadableName        the option name. Useful when displaying the option in the front end.
	 * @param optionClass               the class of the option. Will be used to serialize/deserialize the option.
	 * @param multiOption               whether multiple instances of this option can be stored. If this is false, you can store only
	 *                                  a single value for the given optionId. If this is true, you can store multiple values,
	 *                                  distinguished
	 *                                  by an additional parameter.
	 * @param hidden                    whether the option should be part of the option descriptors provided to the UI. In any event the
	 *                                  options can be read and written.
	 * @param defaultMultiOptionEntryId a name for an empty multi-option entry; if not empty, such an entry is created by
	 *                                  {@link #createDefaultMultiOptionEntries}.
	 */
	public <T extends IOption> void registerOptionDescriptor(String optionId, String optionReadableName,
															 Class<T> optionClass, boolean multiOption, boolean hidden, String defaultMultiOptionEntryId) {
		// The selector separator is reserved for addressing entries of multi-options, so an id
		// containing it could not be told apart from an id plus selector when keys are split by
		// extractOptionNameAndSelector.
		CCSMAssert.isFalse(optionId.contains(OPTION_SELECTOR_SEPARATOR),
				"Option id may not contain the separator!");
		// Ids must be unique; discovery registers every annotated class of the matching type, so
		// two classes declaring the same id fail here during construction.
		CCSMAssert.isFalse(optionDescriptors.containsKey(optionId), "Registered duplicate option for id " + optionId);

		// The default instance is built at registration, so an option class without a public
		// no-arg constructor fails immediately rather than on first read.
		T defaultValue = createDefaultValue(optionClass);
		optionDescriptors.put(optionId, new OptionDescriptor(optionId, optionReadableName, defaultValue, optionClass,
				multiOption, hidden, defaultMultiOptionEntryId));
	}

	/**
	 * Discover all {@link Option} config options and register them via
	 * {@link #registerOptionDescriptor(String, String, Class, boolean, boolean)}.
	 */
	private void discoverOptions(EOptionType optionType) {
		Iterable<Class<?>> optionClasses = ClassIndexUtils.getAnnotated(Option.class);
		for (Class<?> optionClass : optionClasses) {
			Option optionAnnotation = optionClass.getAnnotation(Option.class);
			// A misannotated class is logged and skipped rather than aborting discovery of the
			// remaining options.
			if (!IOption.class.isAssignableFrom(optionClass)) {
				LOGGER.error("Expected {} to be an instance of {}", optionClass, IOption.class);
				continue;
			}
			if (optionType != optionAnnotation.type()) {
				continue;
			}
			boolean hidden = optionAnnotation.hidden();
			// A feature toggle, when set, replaces the annotation's hidden flag entirely: the
			// option is hidden exactly while the toggle is disabled.
			if (optionAnnotation.visibilityFeatureToggle() != EFeatureToggle.NONE) {
				hidden = !optionAnnotation.visibilityFeatureToggle().isEnabled();
			}
			registerOptionDescriptor(optionAnnotation.id(), optionAnnotation.name(),
					optionClass.asSubclass(IOption.class), optionAnnotation.multiOption(), hidden,
					optionAnnotation.defaultMultiEntryName());
		}
	}

	/** Removes an existing option property descriptor. Try to avoid this. */
	public void unregisterOptionDescriptor(String optionId) {
		optionDescriptors.remove(optionId);
	}

	/**
	 * Returns all option descriptors that are not overridden.
	 */
	public List<OptionDescriptor> getOptionDescriptors() {
		// Overridden descriptors are left out, so values fixed elsewhere are not offered for
		// editing.
		return optionDescriptors.values().stream().filter(Predicate.not(this::isOverridden)).toList();
	}

	/** Returns true if the given optionDescriptor is overridden and the value stored for it is ignored and cannot be edited. */
	protected boolean isOverridden(OptionDescriptor optionDescriptor) {
		return false;
	}

	/**
	 * Returns true if the given optionDescriptor is multi-option and is overridden for the given multiOptionSelector and cannot be edited.
	 */
	protected boolean isOverridden(OptionDescriptor optionDescriptor, String multiOptionSelector) {
		return false;
	}

	/**
	 * Returns true if the given optionId is overridden and cannot be edited. The selector is implicitly extracted if the OptionDescriptor
	 * is multi-option.
	 */
	public final boolean isOverridden(String optionId) {
		// For "id/selector" whose base id is a multi-option, the per-entry check decides.
		// Otherwise the whole string is looked up as a plain id, so "id/selector" for a non-multi
		// option throws below.
		if (optionId.contains(OPTION_SELECTOR_SEPARATOR)) {
			Pair<String, String> optionIdAndMultiSelector = extractOptionNameAndSelector(optionId);
			OptionDescriptor optionDescriptor = getOptionDescriptor(optionIdAndMultiSelector.getFirst());
			if (optionDescriptor != null) {
				if (optionDescriptor.isMultiple()) {
					return isOverridden(optionDescriptor, optionIdAndMultiSelector.getSecond());
				}
			}
		}
		OptionDescriptor optionDescriptor = getOptionDescriptor(optionId);
		if (optionDescriptor == null) {
			throw new IllegalArgumentException("No option found for: " + optionId);
		}
		return isOverridden(optionDescriptor);
	}

	/**
	 * Set an option.
	 *
	 * @param optionCategory     the option category.
	 * @param optionId           the option id, as registered in {@link #registerOptionDescriptor(String, String, Class,
	 *                           boolean, boolean)}
	 * @param multiOptionId      if the option is multiple, then this is the distinguishing id of the specific option.
	 * @param value              the new value to set.
	 * @param optionIndexBase    the configuration index
	 * @param <T>                the class of the stored value
	 * @throws StorageException in case of an IO error.
	 */
	public <T extends IOption> void putOption(String optionCategory, String optionId, String multiOptionId,
											  T value, OptionIndexBase optionIndexBase) throws StorageException {
		putOption(optionCategory, optionId, multiOptionId, value, false, optionIndexBase);
	}

	/**
	 * See {@link #putOption(String, String, String, IOption, OptionIndexBase)}. This method allowing modification of
	 * overridden options when `force` is set to <b>true</b>
	 */
	public <T extends IOption> void putOption(String optionCategory, String optionId, String multiOptionId,
											  T value, boolean force, OptionIndexBase optionIndexBase) throws StorageException {
		OptionDescriptor option = getOptionDescriptor(optionId);
		CCSMAssert.isTrue(option != null, "No option descriptor found: " + optionId);

		// Overrides win on read, so a stored value would be shadowed anyway; force lets callers
		// write it regardless.
		if (!force && isOverridden(option)) {
			throw new StorageException(
					"Attempting to store a value that is overridden and can not be changed at runtime: " +
							optionId);
		}

		// A selector must be given exactly for multi-options; this keeps the storage key shape
		// aligned with the descriptor, e.g. "server:analysis-profile/0" versus "server:foo".
		if (option.isMultiple()) {
			CCSMAssert.isTrue(multiOptionId != null, "Selector not given for multi option.");
		} else {
			CCSMAssert.isTrue(multiOptionId == null, "Selector given for non-multi option.");
		}

		String key = getStorageKey(optionCategory, optionId, multiOptionId);
		optionIndexBase.setOption(key, value);
	}

	/** Constructs the id in which we store the value to the index. */
	private static String getStorageKey(String optionCategory, String optionId, String multiOptionId) {
		// Example: category "server", id "analysis-profile", selector "0" gives
		// "server:analysis-profile/0"; without selector, "server:analysis-profile".
		String key = optionCategory + CATEGORY_SEPARATOR + optionId;
		if (multiOptionId != null) {
			key = buildMultiOptionId(key, multiOptionId);
		}
		return key;
	}

	/** Get the configured ({@link #putOption(String, String, String, IOption, OptionIndexBase)}) option. */
	public Map<String, IOption> getOptions(String optionCategory, OptionIndexBase optionIndexBase)
			throws StorageException {
		return getOptions(optionCategory, optionIndexBase, true, true);
	}

	/** Get the configured non-overridden ({@link #putOption(String, String, String, IOption, OptionIndexBase)}) options. */
	public Map<String, IOption> getConfigurableOptions(String optionCategory, OptionIndexBase optionIndexBase)
			throws StorageException {
		return getOptions(optionCategory, optionIndexBase, true, false);
	}

	/**
	 * Get a map of all configured options, having keys starting with a given prefix
	 *
	 * @param optionPrefix              the prefix all options must have
	 * @param optionIndexBase           the configuration index
	 * @param addOptionPrefixSeparator  whether to append the {@link #CATEGORY_SEPARATOR} to the prefix.
	 * @param includeOverriddenOptions  whether to include overridden options in the result
	 * @throws StorageException in case of an IO error.
	 */
	protected Map<String, IOption> getOptions(String optionPrefix, OptionIndexBase optionIndexBase,
											  boolean addOptionPrefixSeparator, boolean includeOverriddenOptions)
			throws StorageException {
		if (addOptionPrefixSeparator) {
			optionPrefix = optionPrefix + CATEGORY_SEPARATOR;
		}
		Map<String, IOption> options = getStoredOptions(optionIndexBase, optionPrefix, includeOverriddenOptions);
		// Defaults are added under the bare option id, the same shape as stored keys once the
		// prefix is stripped; with a prefix narrower than the category they may not match any
		// stored key.
		addDefaultValues(options);
		return options;
	}

	/** Add the default values for all options that are not set. */
	private void addDefaultValues(Map<String, IOption> options) {
		for (Map.Entry<String, OptionDescriptor> entry : optionDescriptors.entrySet()) {
			// Multi-options get no default since there is no selector to key it under; overridden
			// ones are skipped so a hidden option does not reappear with a default.
			if (Boolean.FALSE.equals(entry.getValue().isMultiple())
					&& !options.containsKey(entry.getKey())
					&& !isOverridden(entry.getValue())) {
				options.put(entry.getKey(), createDefaultValue(entry.getValue().getOptionClass()));
			}
		}
	}

	/**
	 * Create empty entries for all multi-option {@link OptionDescriptor}s that define a non-empty
	 * {@link OptionDescriptor#getDefaultMultiEntryName() default multi-entry name}.
	 */
	public void createDefaultMultiOptionEntries(String optionCategory, OptionIndexBase optionIndexBase)
			throws StorageException {
		for (Map.Entry<String, OptionDescriptor> entry : optionDescriptors.entrySet()) {
			OptionDescriptor descriptor = entry.getValue();

			// Only multi-options with a non-empty default entry name get an entry; putOption
			// without force throws if that descriptor is overridden.
			if (!descriptor.isMultiple() || descriptor.getDefaultMultiEntryName().isEmpty()) {
				continue;
			}

			putOption(optionCategory, entry.getKey(), descriptor.getDefaultMultiEntryName(),
					createDefaultValue(descriptor.getOptionClass()), optionIndexBase);
		}
	}

	/** Get all the stored options from the persistent index. */
	private Map<String, IOption> getStoredOptions(OptionIndexBase optionIndexBase, String optionPrefix,
												  boolean includeOverriddenOptions) throws StorageException {
		PairList<String, IOption> optionList = optionIndexBase.getOptionsStartingWith(optionPrefix);
		if (includeOverriddenOptions) {
			// Entries appended here follow the stored ones, so in the map below an appended value
			// replaces a stored value with the same key.
			appendDirectOptions(optionPrefix, optionList);
		}

		Map<String, IOption> options = new HashMap<>();
		int i = 0;
		while (i < optionList.size()) {
			// Keys are returned relative to the prefix, e.g. "server:foo" with prefix "server:"
			// becomes "foo".
			String key = StringUtils.stripPrefix(optionList.getFirst(i), optionPrefix);
			// isOverridden throws for a key whose descriptor is unknown, so stale stored keys
			// abort the configurable listing.
			if (includeOverriddenOptions || !isOverridden(key)) {
				options.put(key, optionList.getSecond(i));
			}
			i++;
		}

		return options;
	}

	/**
	 * Append all options from non persistent storage to an option list whose prefix is given by {@code optionPrefix}
	 */
	protected void appendDirectOptions(String optionPrefix, PairList<String, IOption> optionList) {
		// Default implementation does nothing
	}

	/** Returns a default instance of the given option. */
	private static <T extends IOption> T createDefaultValue(Class<T> optionClass) {
		@Nullable T instance;
		try {
			instance = optionClass.getConstructor().newInstance();
			setDefaultStringValues(instance);
			return instance;
		} catch (Exception e) {
			// A missing or failing no-arg constructor is treated as a programming error, not a
			// storage problem.
			throw new AssertionError("Could not create default option: " + e.getMessage());
		}
	}

	/**
	 * Sets an empty string for all non-nullable String option fields that are still null.
	 */
	private static void setDefaultStringValues(IOption instance) {
		Class<?> clazz = instance.getClass();
		for (Field field : ReflectionUtils.getAllFields(clazz)) {
			try {
				// Only annotated String fields not marked @Nullable get "", so callers can rely on
				// them being non-null; fields already set by the constructor keep their value.
				if (field.isAnnotationPresent(OptionFieldDescription.class) && String.class.equals(field.getType()) &&
						!field.getAnnotatedType().isAnnotationPresent(Nullable.class)) {
					field.setAccessible(true);
					Object value = field.get(instance);
					if (value == null) {
						field.set(instance, "");
					}
				}
			} catch (IllegalAccessException e) {
				LOGGER.warn("Could not set default string value for field {} in class {}: {}",
						field.getName(), clazz.getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Get an option value. If there is nothing set, a new default value is created. Returns {@code null} if no
	 * descriptor exists for the option or the selector does not match the descriptor's multi-option setting.
	 *
	 * @param optionCategory     the option category.
	 * @param optionId           the option id, as registered in {@link #registerOptionDescriptor(String, String, Class,
	 *                           boolean, boolean)}
	 * @param multiOptionId      if the option is multiple, then this is the distinguishing id of the specific option.
	 *                           Else, must be {@code null}.
	 * @param expectedClass      the expected deserialization class of the option. If the stored value is not of the
	 *                           option's class, a default instance of this class is returned.
	 * @param optionIndexBase    the configuration index to use for looking up the option.
	 * @throws StorageException in case of an IO error.
	 */
	public <T extends IOption> @Nullable T getOption(String optionCategory, String optionId, String multiOptionId,
													 Class<T> expectedClass, OptionIndexBase optionIndexBase) throws StorageException {
		@Nullable OptionDescriptor option = getOptionDescriptor(optionId);
		if (option == null)
			return null;
		CCSMAssert.isTrue(expectedClass.isAssignableFrom(option.getOptionClass()),
				"Invalid class used to access option!");
		// Mismatch between the descriptor's multi flag and presence of a selector yields null
		// instead of failing, unlike putOption which asserts.
		if (option.isMultiple() == (multiOptionId == null))
			return null;

		// check for overrides
		@Nullable IOption optionValue = getOptionValueOverride(optionCategory, optionId, multiOptionId);
		// Override values of the wrong class are ignored and the stored value is tried next.
		if (option.getOptionClass().isInstance(optionValue)) {
			return (T) optionValue;
		}

		optionValue = optionIndexBase.getOption(getStorageKey(optionCategory, optionId, multiOptionId));
		if (option.getOptionClass().isInstance(optionValue)) {
			return (T) optionValue;
		}
		// Also reached when nothing is stored or the stored value has an unexpected class; the
		// default is never persisted.
		return createDefaultValue(expectedClass);
	}

	/**
	 * Check if an override value exists for this option. Returns the override value or <b>null</b> if there is none.
	 */
	protected @Nullable IOption getOptionValueOverride(String optionCategory, String optionId,
													   String multiOptionId) {
		return null; // default implementation does nothing
	}

	/** Try to get the option data and determine whether it exists. */
	public static boolean containsOptionValue(String optionCategory, String optionId, String multiOptionId,
											  OptionIndexBase optionIndexBase) throws StorageException {
		// Ignores overrides; only reports whether the index holds a value.
		return optionIndexBase.getOption(getStorageKey(optionCategory, optionId, multiOptionId)) != null;
	}

	/** Gets the metadata of the option. */
	public OptionDescriptor getOptionDescriptor(String optionId) {
		return optionDescriptors.get(optionId);
	}

	/** Removes a given option from the persistent index. */
	public static void removeOption(String optionCategory, String optionId, String multiOptionId,
									OptionIndexBase optionIndexBase) throws StorageException {
		optionIndexBase.removeOption(getStorageKey(optionCategory, optionId, multiOptionId));
	}

	/**
	 * This method extracts the {@link OptionDescriptor} name and the multi-selector from an option name path.
	 *
	 * @param optionId the id of the option, e.g. "analysis-profile/0"
	 * @return a pair of the {@link OptionDescriptor} id ("analysis-profile") and the selector ("0")
	 */
	public static Pair<String, String> extractOptionNameAndSelector(String optionId) {
		if (optionId.contains(OPTION_SELECTOR_SEPARATOR)) {
			// Splits at the first separator only, so in "a/b/c" the selector is "b/c".
			return StringUtils.splitAtFirst(optionId, OPTION_SELECTOR_SEPARATOR);
		}
		return new Pair<>(optionId, null);
	}

	/**
	 * This method constructs the full path to a multi-option from the {@link OptionDescriptor} name and the multi-selector.
	 *
	 * @param optionId      the OptionId of the {@link OptionDescriptor}, e.g. "analysis-profile"
	 * @param multiSelector the selector of the multi-option, e.g. a unique name
	 * @return the mapped option id, e.g. "analysis-profile/0"
	 */
	public static String buildMultiOptionId(String optionId, String multiSelector) {
		return optionId + OPTION_SELECTOR_SEPARATOR + multiSelector;
	}

}
