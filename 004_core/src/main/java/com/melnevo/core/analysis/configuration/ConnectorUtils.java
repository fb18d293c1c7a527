package com.melnevo.core.analysis.configuration;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentialsOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorOptionDescriptor;
import com.melnevo.core.index.IndexLayer;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for {@link ConnectorDescriptorBase} and {@link ConnectorConfiguration}.
 */
public class ConnectorUtils {

	/** The option identifier used for storing the account details for repository connector types */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/** The option identifier for the Apple A3 application identity. */
	public static final String APPLE_A3_OPTION_IDENTIFIER = "Apple A3 Option Identifier";

	/**
	 * Option that receives the URL copied from a GitHub repository connector option while its
	 * options are applied.
	 */
	public static final String GITHUB_URL_INSTANCE_OPTION_NAME = "GitHub Server URL";

	/** Maps time units (in singular format) to factories creating the respective temporal amount. */
	private static final Map<String, IntFunction<TemporalAmount>> TIME_UNIT_TO_TEMPORAL_AMOUNT = new HashMap<>(Map.of(
			"second", (IntFunction<TemporalAmount>) Duration::ofSeconds,
			"minute", (IntFunction<TemporalAmount>) Duration::ofMinutes,
			"hour", (IntFunction<TemporalAmount>) Duration::ofHours,
			"day", (IntFunction<TemporalAmount>) Period::ofDays,
			"week", (IntFunction<TemporalAmount>) DurationUtils.ONE_WEEK::multipliedBy,
			"month", (IntFunction<TemporalAmount>) Period::ofMonths,
			"year", (IntFunction<TemporalAmount>) Period::ofYears
	));

	/** Pattern that matches relative dates against the start of date comparisons. */
	private static final Pattern RELATIVE_DATE_PATTERN = Pattern.compile(
			// E.g. "<12 days" or "5 weeks before"
			"\\s*[<>]?\\s*(\\d+)\\s+(" + StringUtils.concat(TIME_UNIT_TO_TEMPORAL_AMOUNT.keySet(), "|") + ")s?" +
					"\\s*(ago|before)?\\s*",
			Pattern.CASE_INSENSITIVE
	);

	/**
	 * Shared by all callers and only ever added to; registering the same validator instance twice
	 * keeps one entry, as this is a set.
	 */
	private static final Set<IConnectorDescriptorConsistencyValidator> CONNECTOR_CONSISTENCY_VALIDATORS =
			new HashSet<>();

	/**
	 * Loads the connector from the given configuration (and initializes it). Also validates the connector
	 * configuration.
	 *
	 * @throws ProjectConfigurationException if the connector was invalid in some way
	 */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, InternalProjectId projectId) throws
			ProjectConfigurationException {
		// Unlike loadConnector, this path requires a project id, so the descriptor always gets one
		// set.
		CCSMAssert.isNotNull(projectId);
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);
		validateConnector(connectorDescriptor);
		return connectorDescriptor;
	}

	/**
	 * Wraps validation failures so callers only deal with ProjectConfigurationException, with the
	 * connector name put in front of the message.
	 */
	public static void validateConnector(ConnectorDescriptorBase descriptor) throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(
					"Could not validate connector '" + descriptor.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Loads the connector from a given configuration (and initializes it).
	 *
	 * @throws ProjectConfigurationException If loading the connector fails for one of several reasons
	 *                                       (e.g. name of the connector cannot be found).
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, InternalProjectId projectId) throws
			ProjectConfigurationException {
		// Options can only be applied after the descriptor exists, and init runs last so it sees
		// the applied option values.
		ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);
		try {
			applyConnectorOptions(connector, descriptor, context.getGlobalStorageSystem());
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		descriptor.init(context);
		return descriptor;
	}

	/**
	 * Loads the issue tracker connector of the given type straight from storage. If the project
	 * has several connectors with that name, the last one listed is used.
	 */
	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(InternalProjectId projectId,
			IndexLayer indexLayer, EIssueTracker issueTracker) throws StorageException, ProjectConfigurationException {
		if (projectId == null || indexLayer == null) {
			throw new ProjectConfigurationException(
					"Project id and storage layer reference required in order to load issue tracker connector.");
		}

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// The context carries no further configuration and uses reason OTHER; it only gives access
		// to the index layer and the credentials index.
		ConfigurationInitializationContext context =
				new ConfigurationInitializationContext(null, indexLayer,
						globalStorageSystem
								.openGlobalIndex(ExternalCredentialsIndex.class),
						ConfigurationInitializationContext.EInitializationReason.OTHER);

		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);

		if (projectConfiguration == null) {
			throw new ProjectConfigurationException(
					"Project configuration does not exist for provided project id and storage layer.");
		}

		ConnectorConfiguration connectorConfiguration = null;
		// The loop keeps overwriting, so the last matching connector wins.
		for (ConnectorConfiguration availableConnectorConfiguration : projectConfiguration.getConnectorsByName(
				issueTracker.getReadableName())) {
			connectorConfiguration = availableConnectorConfiguration;
		}

		if (connectorConfiguration == null) {
			throw new ProjectConfigurationException("Project does not contain requested issue tracker connector.");
		}

		return ConnectorUtils.loadConnector(connectorConfiguration, context, projectId);
	}

	/** Load and create all issue tracker connectors in the project from storage */
	public static List<ConnectorDescriptorBase> loadAllIssueTrackerConnectorsFromStorage(InternalProjectId projectId,
			IndexLayer indexLayer, EIssueTracker issueTracker) throws StorageException, ProjectConfigurationException {
		if (projectId == null || indexLayer == null) {
			throw new ProjectConfigurationException(
					"Project id and storage layer reference required in order to load issue tracker connector.");
		}
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		if (projectConfiguration == null) {
			throw new ProjectConfigurationException(
					"Project configuration does not exist for provided project id and storage layer.");
		}
		List<ConnectorConfiguration> connectorConfigurations = projectConfiguration.getConnectorsByType(issueTracker);

		// An empty result is treated as a configuration error, not as an empty list.
		if (connectorConfigurations.isEmpty()) {
			throw new ProjectConfigurationException(
					"Project does not contain any issue connectors with the requested issue tracker type: %s".formatted(
							issueTracker));
		}
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// Every connector below shares this one context, as in loadIssueTrackerConnectorFromStorage.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(null, indexLayer,
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);

		List<ConnectorDescriptorBase> allConnectorDescriptors = new ArrayList<>(connectorConfigurations.size());
		for (ConnectorConfiguration connectorConfig : connectorConfigurations) {
			// Connectors are loaded in the order given by the configuration. The first failure
			// aborts the whole call.
			allConnectorDescriptors.add(loadConnector(connectorConfig, context, projectId));
		}
		return allConnectorDescriptors;
	}

	/**
	 * Creates an (empty) connector descriptor from this configuration. The back-pointer back to the configuration is not
	 * yet set afterwards.
	 *
	 * @throws ProjectConfigurationException If loading the connector fails for one of several reasons (e.g. name of the
	 *                                       connector cannot be found).
	 */
	public static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector,
			InternalProjectId projectId) throws ProjectConfigurationException {
		// An empty result from the registry means the type is unknown, which the message treats as
		// a licensing issue.
		ConnectorDescriptorBase descriptor = tryCreateConnectorDescriptor(connector).orElseThrow(
				() -> new ProjectConfigurationException(
						"No connector of type " + connector.getType() + " registered. Please ensure that Melnevo "
								+ "has a valid " + "license including this connector type."));
		// A null project id leaves the descriptor's project id unset instead of failing.
		if (projectId != null) {
			descriptor.setProjectId(projectId);
		}
		return descriptor;
	}

	/**
	 * Optionally creates an (empty) connector descriptor from this configuration. The back-pointer back to the
	 * configuration is not yet set afterwards.
	 */
	public static Optional<ConnectorDescriptorBase> tryCreateConnectorDescriptor(ConnectorConfiguration connector) {
		return Optional.ofNullable(ConfigRegistry.getInstance().createConnectorDescriptor(
				connector.getType()));
	}

	/**
	 * Applies the options of the configuration to the descriptor. This method does not set the back-pointer from the
	 * descriptor to this configuration, yet.
	 *
	 * @throws ProjectConfigurationException is thrown if e.g. an unknown option name is encountered or an account
	 *                                       could not be generated.
	 */
	private static void applyConnectorOptions(ConnectorConfiguration connector, ConnectorDescriptorBase descriptor,
			GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException, StorageException {
		// Every stored option must be known to the descriptor; one unknown name stops the whole
		// load.
		for (String optionName : connector.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
			}

			// The migration helpers run before setValue and may write other options of the
			// configuration, such as "Account" or the GitHub Server URL. Those options are only
			// applied to the descriptor if they come up later in this same loop.
			if (option instanceof AccountCredentialsOptionDescriptor) {
				generateAccountCredentialsOption(optionName, connector,
						globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class));
			}
			if (option instanceof GitHubRepositoryConnectorOptionDescriptor) {
				generateGitHubRepositoryConnectorUrl(optionName, connector);
			}

			// Option values are always applied to the default code scope.
			option.setValue(connector.getOptionValue(optionName), CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
	}

	/**
	 * Migration method that copies the value of the given GitHub repository connector option into the
	 * "GitHub Server URL" option.
	 */
	private static void generateGitHubRepositoryConnectorUrl(String optionName, ConnectorConfiguration connector) {
		String url = connector.getOptionValue(optionName);
		// An unset option means there is nothing to migrate, and the URL option is left as it is.
		if (url == null) {
			return;
		}
		connector.setOptionValue(GITHUB_URL_INSTANCE_OPTION_NAME, url);
	}

	/**
	 * This is a "migration" method for account options. It creates external credentials from an auto-generated
	 * account identifier stored in the given option and links the "Account" option of the connector to the name of
	 * these credentials.
	 */
	private static void generateAccountCredentialsOption(String optionName, ConnectorConfiguration connector,
			ExternalCredentialsIndex externalCredentialsIndex)
			throws ProjectConfigurationException {
		String accountIdentifier = connector.getOptionValue(optionName);
		if (accountIdentifier == null) {
			return;
		}

		try {
			ExternalCredentials externalCredentials =
					AccountCredentials.createOptionsFromAutoGenerateIdentifier(accountIdentifier,
							externalCredentialsIndex);
			// Null from the credentials factory leaves the "Account" option unchanged.
			if (externalCredentials == null) {
				return;
			}
			connector.setOptionValue(ACCOUNT_IDENTIFIER, externalCredentials.credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Could not generate account from identifier: " + accountIdentifier, e);
		}
	}

	/**
	 * Parses a date to a {@link ZonedDateTime} with the time part at 00:00:00.
	 */
	public static Optional<ZonedDateTime> parseDate(String formattedDate) {
		// The literal "no restriction" maps to the epoch, so it puts no lower bound on the date.
		if (formattedDate.equals("no restriction")) {
			// The epoch is placed in the zone from DateTimeUtils, so it keeps the same instant as
			// any other value parsed here.
			return Optional.of(Instant.EPOCH.atZone(DateTimeUtils.getZone()));
		}

		try {
			return Optional.of(parseDateGetStartOfDay(formattedDate));
		} catch (DateTimeParseException ignored) {
			return Optional.empty();
		}
	}

	/** Parses the date and returns a {@link ZonedDateTime} with the time part at 00:00:00. */
	private static ZonedDateTime parseDateGetStartOfDay(String formattedDate)
			throws DateTimeParseException {
		Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(formattedDate);
		LocalDate date;
		if (relativeOffset.isPresent()) {
			// A relative date counts back from now and then drops the time of day. For example, "3
			// days ago" on the 10th gives 00:00 on the 7th.
			date = DateTimeUtils.zonedNow().minus(relativeOffset.get()).toLocalDate();
		} else {
			date = LocalDate.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE);
		}
		return date
				.atStartOfDay(DateTimeUtils.getZone())
				.withEarlierOffsetAtOverlap();
	}

	/**
	 * Parses the date and returns a {@link ZonedDateTime} with the time part at 23:59:59.
	 */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String formattedDate) {
		try {
			// End of day is the next day's start minus one second, so it is 23:59:59. The last
			// second of the day is still included, but sub-second values are not.
			return Optional.of(parseDateGetStartOfDay(formattedDate)
					.plusDays(1)
					.minusSeconds(1)
			);
		} catch (DateTimeParseException ignored) {
			return Optional.empty();
		}
	}

	/** Tries to return a timestamp for a date string (that is, ms since epoch). */
	public static Optional<Long> getTimestampForDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDate);
	}

	/** Tries to return a timestamp for a date string (that is, ms since epoch). */
	public static Optional<Long> getTimestampForEndDate(String date) {
		return getTimestamp(date, ConnectorUtils::parseDateGetEndOfDay);
	}

	private static Optional<Long> getTimestamp(String date,
			Function<String, Optional<ZonedDateTime>> dateToTimedDateConverter) {
		// Null or empty input gives an empty result, so the converter never sees it.
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}
		return dateToTimedDateConverter.apply(date).map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
	}

	/**
	 * Parses a relative date (e.g. <7 days). Also accepts trailing 'ago' or 'before'.
	 *
	 * @param relativeDate to parse
	 * @return an {@link Optional} of parsed offset
	 */
	public static Optional<TemporalAmount> parseRelativeDateToOffset(String relativeDate) {
		Matcher matcher = RELATIVE_DATE_PATTERN.matcher(relativeDate);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		try {
			// This can still fail on digit runs too large for an int, so the pattern alone is not
			// enough.
			int amount = Integer.parseInt(matcher.group(1));
			// The pattern is case-insensitive, so the unit is lower-cased before the map lookup; a
			// trailing plural "s" is not part of group 2.
			String unit = matcher.group(2).toLowerCase();
			IntFunction<TemporalAmount> temporalAmountFactory = TIME_UNIT_TO_TEMPORAL_AMOUNT.get(unit);
			CCSMAssert.isNotNull(temporalAmountFactory, () -> "Unit " + unit + " seems to be missing from " +
					"TIME_UNIT_TO_MILLIS table");
			// A week is a multiple of a fixed Duration, while days, months and years use calendar
			// Periods.
			return Optional.of(temporalAmountFactory.apply(amount));
		} catch (NumberFormatException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Checks whether a date string is a relative date (e.g., <7 days).
	 *
	 * @param dateString The date string to check. See {@link #parseRelativeDateToOffset(String)} for more info on
	 *                   parameters.
	 */
	public static boolean isRelativeDate(String dateString) {
		// A match here does not guarantee the parse succeeds, because an amount that overflows an
		// int still matches.
		return RELATIVE_DATE_PATTERN.matcher(dateString).matches();
	}

	/** Replaces a given relative date with a corresponding date string */
	public static String replaceRelativeDate(String date) {
		Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(date);
		// Strings that are not relative dates are returned unchanged.
		return relativeOffset.map(
				temporalAmount -> DateTimeUtils.zonedNow().minus(temporalAmount).format(
						DateTimeFormatter.ISO_LOCAL_DATE)).orElse(date);
	}

	/** Validates all the patterns matches the regular expression correctly. */
	public static List<Pattern> validateAndReturnPatterns(String name, List<String> regexes)
			throws ConnectorValidationException {
		List<Pattern> validationResults = new ArrayList<>(regexes.size());
		for (String regex : regexes) {
			validationResults.add(validateAndReturnPattern(name, regex));
		}
		return validationResults;
	}

	/** Validates the pattern matches the regular expression correctly. */
	public static Pattern validateAndReturnPattern(String name, String regex)
			throws ConnectorValidationException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					String.format("Problem parsing %s pattern '%s': %s", name, regex, e.getMessage()), e);
		}
	}

	/**
	 * Validates that the given regex pattern contains at least one capturing group.
	 *
	 * @param regex Regular expression to check
	 * @param name  Readable name of the expression (use sth. like "Commit Package" or so)
	 */
	public static void validateCapturingGroupInRegexPattern(String regex, String name)
			throws ConnectorValidationException {
		// A missing or empty pattern counts as valid.
		if (regex == null || regex.isEmpty()) {
			return;
		}

		try {
			Pattern pattern = Pattern.compile(regex);
			// groupCount counts only capturing groups; non-capturing "(?:" groups are not counted.
			if (pattern.matcher("").groupCount() == 0) {
				throw new ConnectorValidationException(name + " must contain at least one capturing group");
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in " + name + ": " + e.getMessage(), e);
		}

	}

	/**
	 * Validates that the given regex pattern contains a named capturing group with the given name.
	 *
	 * @param regex      Regular expression to check
	 * @param groupName  Name of the expected capturing group
	 * @param fieldName  Name of the option which is validated (used for error message).
	 */
	public static void validateNamedCapturingGroupInRegexPattern(String regex, String groupName, String fieldName)
			throws ConnectorValidationException {
		try {
			Pattern pattern = Pattern.compile(regex);
			// This is a plain text search of the pattern source for "(?<name>", not a check of the
			// compiled group names.
			if (!pattern.pattern().contains("(?<" + groupName + ">")) {
				throw new ConnectorValidationException("Could not find group " + groupName + " in " + fieldName);
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Syntax error in " + fieldName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Accepts either a date or relative date, or a raw millisecond number. An empty string fails
	 * because Long.parseLong rejects it.
	 */
	public static long validateTimestamp(String timestamp) throws ConnectorValidationException {
		try {
			long resolvedTimestamp =
					getTimestampForDate(timestamp).orElseGet(() -> Long.parseLong(timestamp));

			// Timestamps from before 1970 are clamped to the epoch
			return Math.max(resolvedTimestamp, 0);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("Start Timestamp is not a valid date or timestamp");
		}

	}

	/** Finds all connectors of the given type. */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex,
			ERepositoryConnector repositoryConnectorType) throws StorageException {
		// Matches the type by its readable name against the connector names in the stored project
		// configuration.
		return ((ProjectConfiguration) metaIndex.getValue(ProjectConfiguration.class)).getConnectorsByName(
				repositoryConnectorType.getReadableName());
	}

	/** Finds all repository connectors of any supported type. */
	public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex) throws StorageException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			ERepositoryConnector repositoryConnector =
					ERepositoryConnector.findByReadableName(connectorConfiguration.getType());
			if (repositoryConnector != null) {
				connectors.add(connectorConfiguration);
			}
		}
		return connectors;
	}

	/** Finds repository connector type of passed connector identifier */
	public static Optional<ERepositoryConnector> getRepositoryConnectorType(
			List<ConnectorConfiguration> connectors, String repositoryIdentifier) throws StorageException {
		// Returns empty when no identifier matches; a type string that is not a repository
		// connector maps to empty as well.
		return connectors.stream()
				.filter(connectorConfiguration -> connectorConfiguration.getIdentifier().equals(repositoryIdentifier))
				.map(ConnectorConfiguration::getType)
				.findFirst()
				.map(ERepositoryConnector::findByReadableName);
	}

	/**
	 * Validates that the default branch does not get excluded by the transformation patterns, and thus is part of the
	 * analysis.
	 */
	public static void validateBranchTransformationTargets(PairList<String, String> branchTransformation,
			String defaultBranchName) throws ConnectorValidationException {
		// Only exact equality with a target name is checked.
		if (branchTransformation.extractSecondList().contains(defaultBranchName)) {
			throw new ConnectorValidationException("The provided branch transformation patterns will exclude the set " +
					"default branch '" + defaultBranchName + "' from the analysis. Please modify the transformation " +
					"patterns so that there is no target that matches the default branch name or choose another " +
					"default branch.");
		}
	}

	private static boolean isBranchMatchedByPattern(Pattern pattern, String branchName) {
		// The whole branch name must match, not just part of it.
		return pattern.matcher(branchName).matches();
	}

	/**
	 * Checks whether the given branch name is matched by any of the given patterns.
	 */
	public static boolean isBranchMatchedByAnyPattern(String branchName, Collection<Pattern> patterns) {
		return patterns.stream().anyMatch(pattern -> isBranchMatchedByPattern(pattern, branchName));
	}

	/**
	 * Registers a connector consistency validator.
	 */
	public static void registerConnectorConsistencyValidator(
			IConnectorDescriptorConsistencyValidator connectorConsistencyValidator) {
		CONNECTOR_CONSISTENCY_VALIDATORS.add(connectorConsistencyValidator);
	}

	/**
	 * Executes all repository connector consistency validators, throwing an exception if there is one error.
	 */
	public static void validateConnectorConsistency(
			List<ConnectorDescriptorBase> connectors) throws ConnectorValidationException {
		// Stops at the first validator that throws. The order follows the HashSet iteration, which
		// has no fixed order.
		for (IConnectorDescriptorConsistencyValidator connectorConsistencyValidator : CONNECTOR_CONSISTENCY_VALIDATORS) {
			connectorConsistencyValidator.validate(connectors);
		}
	}

	/**
	 * Concatenates the given items, ensuring that they are all separated by exactly one slash.
	 */
	public static String concatenateNonEmptyWithSlash(String... itemsToConcatenate) {
		return concatenateNonEmptyWithSlash(Arrays.asList(itemsToConcatenate));
	}

	/**
	 * Concatenates the given items, ensuring that they are all separated by exactly one slash.
	 */
	private static String concatenateNonEmptyWithSlash(List<String> itemsToConcatenate) {
		// Null and empty items are dropped first, so they add no extra slashes.
		itemsToConcatenate = CollectionUtils.filter(itemsToConcatenate, item -> !StringUtils.isEmpty(item));
		if (itemsToConcatenate.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// Every item except the last gets a trailing slash, and items after the first lose one
		// leading slash. For example, "a/", "/b", "c" becomes "a/b/c".
		for (int i = 0; i < itemsToConcatenate.size() - 1; i++) {
			String item = itemsToConcatenate.get(i);
			if (i > 0) {
				item = StringUtils.stripPrefix(item, "/");
			}
			sb.append(StringUtils.ensureEndsWith(item, "/"));
		}
		// The last item keeps any trailing slash it has. If it is the only item, a leading slash
		// is removed.
		sb.append(StringUtils.stripPrefix(CollectionUtils.getLast(itemsToConcatenate), "/"));
		return sb.toString();
	}
}
