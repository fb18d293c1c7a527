package com.melnevo.core.analysis.configuration;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods related to the configuration of external tool connectors.
 */
public final class ConnectorUtils {

    /**
     * The name of the identifier parameter of connectors.
     */
    public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Connector Identifier";

    /**
     * The name of the account parameter of connectors.
     */
    public static final String ACCOUNT_IDENTIFIER = "Account";

    /**
     * The name of the Apple A3 option identifier parameter.
     */
    public static final String APPLE_A3_OPTION_IDENTIFIER = "Apple A3 Option Identifier";

    /** The name of the GitHub server URL option. */
    public static final String GITHUB_URL_INSTANCE_OPTION_NAME = "GitHub Server URL";

    /**
     * Maps each unit word of RELATIVE_DATE_PATTERN to a factory for the amount. Keys must stay
     * lower case, because the parsed unit is lowercased before lookup. Day, month and year give a
     * Period, so they follow calendar days rather than fixed 24-hour blocks. Week is
     * DurationUtils.ONE_WEEK multiplied, so it stays a fixed Duration.
     */
    private static final Map<String, IntFunction<TemporalAmount>> TIME_UNIT_TO_TEMPORAL_AMOUNT = new HashMap<>(
            Map.of(
                    "second", Duration::ofSeconds,
                    "minute", Duration::ofMinutes,
                    "hour", Duration::ofHours,
                    "day", Period::ofDays,
                    "week", DurationUtils.ONE_WEEK::multipliedBy,
                    "month", Period::ofMonths,
                    "year", Period::ofYears));

    /**
     * Pattern for relative timestamps like "3 days ago", "2 hours before", "6 months" (ago is also implied if left
     * out).
     */
    public static final Pattern RELATIVE_DATE_PATTERN = Pattern.compile("\\s*[<>]?\\s*(\\d+)\\s+(" + StringUtils
            .concat(CollectionUtils.sort(TIME_UNIT_TO_TEMPORAL_AMOUNT.keySet()), "|") + ")s?\\s*(ago|before)?\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Filled through registerConnectorConsistencyValidator and read in
     * validateConnectorConsistency. As a plain HashSet it has no defined iteration order and no
     * synchronization. Adding the same validator twice leaves only one entry.
     */
    private static final Set<IConnectorDescriptorConsistencyValidator> CONNECTOR_CONSISTENCY_VALIDATORS = new HashSet<>();

    private static final Logger LOGGER = LogManager.getLogger(ConnectorUtils.class);

    /** Loads and validates a connector configured in the project. */
    public static void loadAndValidateConnector(ConnectorConfiguration connector,
                                                ConfigurationInitializationContext context, InternalProjectId projectId, @Nullable Integer connectorIndex)
            throws ProjectConfigurationException {
        // Checked before loading, since loadConnector itself accepts a null project id.
        CCSMAssert.isNotNull(projectId);
        ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);

        // Validation runs only after the options are applied and init has run, so validate() sees
        // the final option values.
        validateConnector(connectorDescriptor, connectorIndex);
    }

    /**
     * Validate connector options.
     *
     * @param connectorIndex the index of the connector within all connectors. Used to better identify the connector
     *                       during validation. Optionally pass null if this value is not needed
     */
    public static void validateConnector(ConnectorDescriptorBase descriptor, @Nullable Integer connectorIndex)
            throws ProjectConfigurationException {
        try {
            descriptor.validate();
        } catch (ConnectorValidationException e) {
            // The connector index travels with the exception so the faulty connector can be
            // located. It may be null.
            throw new ProjectConfigurationException(e, connectorIndex);
        }
    }

    /** Loads a connector configured in the project. */
    public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector,
                                                        ConfigurationInitializationContext context, InternalProjectId projectId)
            throws ProjectConfigurationException {
        // Fails with ProjectConfigurationException when no descriptor is registered for the raw
        // type.
        ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);

        try {
            // Options must be set before init(context), which runs afterwards on the populated
            // descriptor.
            applyConnectorOptions(connector, descriptor, context.getGlobalStorageSystem());
        } catch (StorageException e) {
            throw new ProjectConfigurationException(e);
        }
        descriptor.init(context);
        return descriptor;
    }

    /** Load and create all issue tracker connectors in the project from storage */
    public static List<ConnectorDescriptorBase> loadAllIssueTrackerConnectorsFromStorage(InternalProjectId projectId,
                                                                                         IndexLayer indexLayer, EIssueTracker issueTracker) throws StorageException, ProjectConfigurationException {
        // Both null checks fall through to the exception in the else branch instead of throwing a
        // NullPointerException.
        if (projectId != null && indexLayer != null) {
            ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
                    indexLayer);
            if (projectConfiguration == null) {
                throw new ProjectConfigurationException(
                        "Project configuration does not exist for provided project id and storage layer.");
            }
            List<ConnectorConfiguration> connectorConfigurations = projectConfiguration
                    .getConnectorsByType(issueTracker);

            // An empty result is treated as a configuration error, not as an empty list.
            if (connectorConfigurations.isEmpty()) {
                throw new ProjectConfigurationException(
                        "Project does not contain any issue connectors with the requested issue tracker type: %s".formatted(
                                issueTracker));
            }
            GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
            // The context gets a null first argument and the reason OTHER. Every connector below
            // shares this one context.
            ConfigurationInitializationContext context = new ConfigurationInitializationContext(
                    null, indexLayer, globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class),
                    ConfigurationInitializationContext.EInitializationReason.OTHER);

            List<ConnectorDescriptorBase> allConnectorDescriptors = new ArrayList<>(connectorConfigurations.size());
            for (ConnectorConfiguration connectorConfig : connectorConfigurations) {
                // Connectors are loaded in the order given by the configuration. The first failure
                // aborts the whole call.
                allConnectorDescriptors.add(loadConnector(connectorConfig, context, projectId));
            }
            return allConnectorDescriptors;

        } else {
            throw new ProjectConfigurationException(
                    "Project id and storage layer reference required in order to load issue tracker connector.");
        }
    }

    /** Creates an instance of the connector and sets its project id, if given. */
    private static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector,
                                                                     InternalProjectId projectId) throws ProjectConfigurationException {
        // tryCreateConnectorDescriptor returns empty when the registry returns null for the type.
        ConnectorDescriptorBase descriptor = tryCreateConnectorDescriptor(connector).orElseThrow(
                () -> new ProjectConfigurationException(
                        "No connector of type \"" + connector.getRawType() +
                                "\" registered. Please validate that the type in the project configuration is correct."));

        if (projectId != null) {
            descriptor.setProjectId(projectId);
        }
        return descriptor;
    }

    /** Tries to create an instance of the connector of the configured type. */
    public static Optional<ConnectorDescriptorBase> tryCreateConnectorDescriptor(ConnectorConfiguration connector) {
        return Optional
                .ofNullable(ConfigRegistry.getInstance().createConnectorDescriptor(connector.getRawType()));
    }

    /**
     * Applies each stored option to the descriptor. Any option name the descriptor does not know
     * aborts loading. The two derivation steps below write extra options into the connector before
     * this option's own value is set.
     */
    private static void applyConnectorOptions(ConnectorConfiguration connector, ConnectorDescriptorBase descriptor,
                                              GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException, StorageException {
        // The loop inserts new options into the connector while iterating over getOptionNames().
        // Whether that is allowed depends on the collection that method returns.
        Iterator<String> iterator = connector.getOptionNames().iterator();
        while (iterator.hasNext()) {
            String optionName = iterator.next();
            ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
            if (option == null) {
                throw new ProjectConfigurationException(
                        "Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
            }
            if (option instanceof AccountCredentialsOptionDescriptor) {
                setGeneratedAccountCredentialsOption(optionName, connector,
                        globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class));
            }
            if (option instanceof GitHubRepositoryConnectorOptionDescriptor) {
                // Copies the repository value into the "GitHub Server URL" option.
                generateGitHubRepositoryConnectorUrl(optionName, connector);
            }

            option.setValue(connector.getOptionValue(optionName), CodeScopeAware.DEFAULT_CODE_SCOPE);
        }
    }

    private static void generateGitHubRepositoryConnectorUrl(String optionName, ConnectorConfiguration connector) {
        // A missing value leaves the server URL option untouched.
        String url = connector.getOptionValue(optionName);
        if (url == null) {
            return;
        }

        connector.setOptionValue(GITHUB_URL_INSTANCE_OPTION_NAME, url);
    }

    private static void setGeneratedAccountCredentialsOption(String optionName, ConnectorConfiguration connector,
                                                             ExternalAccountIndex externalAccountIndex)
            throws ProjectConfigurationException {
        // optionValue may be null, and then nothing is looked up. A StorageException from the
        // account lookup is rethrown with the raw identifier in the message.
        String optionValue = connector.getOptionValue(optionName);
        try {
            OptionalWithException.ofNullable(optionValue)
                    .flatMap(accountIdentifier -> AccountCredentials
                            .createOptionsFromAutoGeneratedIdentifier(accountIdentifier, externalAccountIndex))
                    .ifPresent(account -> connector.setOptionValue(ACCOUNT_IDENTIFIER, account.accountName));
        } catch (StorageException e) {
            throw new ProjectConfigurationException(
                    "Could not generate account from identifier: " + optionValue, e);
        }
    }

    /**
     * Returns the start of the given day. Returns an empty optional if parsing failed. Supports ISO date format,
     * relative dates and "no restriction" (the epoch).
     */
    public static Optional<ZonedDateTime> parseDate(String formattedDate) {
        // The match is exact and case-sensitive, with no trimming. It returns the epoch in the
        // configured zone.
        if (formattedDate.equals("no restriction")) {
            return Optional.of(Instant.EPOCH.atZone(DateTimeUtils.getZone()));
        }

        try {
            return Optional.of(parseDateGetStartOfDay(formattedDate));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    /**
     * Accepts a relative expression first and falls back to ISO yyyy-MM-dd. Anything else throws
     * DateTimeParseException.
     */
    private static ZonedDateTime parseDateGetStartOfDay(String formattedDate) throws DateTimeParseException {
        LocalDate date;
        Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(formattedDate);
        if (relativeOffset.isPresent()) {
            // Only the date part of now minus the offset is kept. For example, "3 hours" just
            // after midnight resolves to the previous day.
            date = DateTimeUtils.zonedNow().minus(relativeOffset.get())
                    .toLocalDate();
        } else {
            date = LocalDate.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE);
        }

        // If midnight falls in a DST overlap, the earlier offset is chosen. If midnight falls in a
        // gap, atStartOfDay moves to the first valid time.
        return date.atStartOfDay(DateTimeUtils.getZone()).withEarlierOffsetAtOverlap();
    }

    /**
     * Returns the end of the given day (one second before the date turns). Returns an empty optional if parsing
     * failed. Supports ISO date format and relative dates.
     */
    public static Optional<ZonedDateTime> parseDateGetEndOfDay(String formattedDate) {
        try {
            // Start of the next day minus one second, so the result is 23:59:59 on normal days. On
            // DST days it is computed from the shifted start.
            return Optional.of(parseDateGetStartOfDay(formattedDate).plusDays(1).minusSeconds(1));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    /**
     * Converts the given date String in ISO format to the corresponding timestamp. Resolves relative dates compared to
     * the current date/time.
     */
    public static Optional<Long> getTimestampForDate(String date) {
        return getTimestamp(date, ConnectorUtils::parseDate);
    }

    /**
     * Converts the given date String in ISO format to the corresponding timestamp of the end of day. Resolves relative
     * dates compared to the current date/time.
     */
    public static Optional<Long> getTimestampForEndDate(String date) {
        return getTimestamp(date, ConnectorUtils::parseDateGetEndOfDay);
    }

    /**
     * Converts the given date String to the corresponding timestamp using the given converter. Returns an empty
     * optional for empty input.
     */
    private static Optional<Long> getTimestamp(String date,
                                               Function<String, Optional<ZonedDateTime>> dateToTimedDateConverter) {
        // Null or empty input gives an empty result before any parsing happens.
        if (StringUtils.isEmpty(date)) {
            return Optional.empty();
        } else {
            // Returns epoch milliseconds.
            return dateToTimedDateConverter.apply(date).map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
        }
    }

    /**
     * Parses relative dates into the offset to subtract from the current time:
     *
     * <pre>
     * 1 hour      -> 1 hour
     * 1 hour ago  -> 1 hour
     * 1 hour before -> 1 hour
     * 2 hours     -> 2 hours
     * 2 hours ago -> 2 hours
     * </pre>
     */
    public static Optional<TemporalAmount> parseRelativeDateToOffset(String relativeDate) {
        // The whole string must match. An optional leading '<' or '>' is accepted and ignored, and
        // "ago" or "before" make no difference.
        Matcher matcher = RELATIVE_DATE_PATTERN.matcher(relativeDate);
        if (!matcher.matches()) {
            return Optional.empty();
        }

        try {
            // Digits too large for an int throw NumberFormatException, which gives an empty
            // result.
            int amount = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2).toLowerCase();
            IntFunction<TemporalAmount> temporalAmountFactory = TIME_UNIT_TO_TEMPORAL_AMOUNT.get(unit);
            // Unreachable as long as the pattern is built from the same map keys.
            CCSMAssert.isNotNull(temporalAmountFactory,
                    () -> "Unit " + unit + " seems to be missing from TIME_UNIT_TO_MILLIS table");
            // Large amounts can still overflow inside the factories, for example
            // Duration.ofSeconds with an extreme multiplier for weeks.
            return Optional.of(temporalAmountFactory.apply(amount));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns <code>true</code> if the given string is a relative date expression (as supported by
     * {@link #parseRelativeDateToOffset(String)}).
     */
    public static boolean isRelativeDate(String dateString) {
        return RELATIVE_DATE_PATTERN.matcher(dateString).matches();
    }

    /**
     * Converts relative dates into {@link DateTimeFormatter#ISO_LOCAL_DATE}. Other dates are returned unchanged.
     */
    public static String replaceRelativeDate(String date) {
        Optional<TemporalAmount> relativeOffset = parseRelativeDateToOffset(date);
        // Formats in the zone of zonedNow(), giving for example "2 days" -> the ISO date two days
        // ago.
        return relativeOffset.map(temporalAmount -> DateTimeUtils.zonedNow().minus(temporalAmount)
                        .format(DateTimeFormatter.ISO_LOCAL_DATE))
                .orElse(date);
    }

    /** Validates and compiles the list of regular expressions contained in a regex field. */
    public static List<Pattern> validateAndReturnPatterns(List<String> regexes, String name)
            throws ConnectorValidationException {
        List<Pattern> validationResults = new ArrayList<>(regexes.size());
        for (String regex : regexes) {
            validationResults.add(validateAndReturnPattern(regex, name));
        }
        return validationResults;
    }

    /** Validates and compiles a regular expression and returns its compiled pattern. */
    public static Pattern validateAndReturnPattern(String regex, String name)
            throws ConnectorValidationException {
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new ConnectorValidationException(
                    String.format("Problem parsing \"%s\" pattern '%s': %s", name, regex, e.getMessage()), e);
        }
        return pattern;
    }

    /** Validates whether contained pattern has capturing group. */
    public static void validateCapturingGroupInRegexPattern(String regex, String name)
            throws ConnectorValidationException {
        // Null or empty regexes are accepted without any check.
        if (regex == null || regex.isEmpty()) {
            return;
        }

        try {
            Pattern pattern = Pattern.compile(regex);
            // groupCount only needs a matcher, so matching the empty string is irrelevant here.
            Matcher matcher = pattern.matcher("");
            if (matcher.groupCount() == 0) {
                throw new ConnectorValidationException(name + " must contain at least one capturing group");
            }
        } catch (PatternSyntaxException e) {
            throw new ConnectorValidationException("Syntax error in " + name + ": " + e.getMessage(), e);
        }
    }

    /** Validates whether contained pattern has a named capturing group. */
    public static void validateNamedCapturingGroupInRegexPattern(String regex, String groupName, String fieldName)
            throws ConnectorValidationException {
        // A null regex is not guarded here.
        try {
            Pattern pattern = Pattern.compile(regex);
            // The group is found by a text search for "(?<name>" in the source. A group inside a
            // character class or a comment also counts, and spacing variants are missed.
            if (!pattern.pattern().contains("(?<" + groupName + ">")) {
                throw new ConnectorValidationException("Could not find group " + groupName + " in " + fieldName);
            }
        } catch (PatternSyntaxException e) {
            throw new ConnectorValidationException(
                    "Syntax error in " + fieldName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Validates a timestamp by trying to parse it as date-string or timestamp. Negative timestamps are clamped to 0.
     */
    public static long validateTimestamp(String timestamp) throws ConnectorValidationException {
        try {
            // The input is tried first as a date (ISO, relative or "no restriction") and then as a
            // raw long. Empty input goes straight to parseLong and fails.
            long resolvedTimestamp = getTimestampForDate(timestamp)
                    .orElseGet(() -> Long.parseLong(timestamp));
            // Negative values become 0. For example, "-5" -> 0.
            return Math.max(resolvedTimestamp, 0);
        } catch (NumberFormatException e) {
            throw new ConnectorValidationException(
                    "Start Timestamp is not a valid date or timestamp"
            );
        }
    }

    /**
     * @param metaIndex                 The {@link MetaIndex} from which to read the {@link ProjectConfiguration}
     * @param repositoryConnectorType   The {@link ERepositoryConnector} for which to find connectors
     * @return The list of found {@link ConnectorConfiguration}s
     * @throws StorageException         Upon error while getting the {@link ProjectConfiguration}
     */
    public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex,
                                                                       ERepositoryConnector repositoryConnectorType) throws StorageException {
        // Throws NullPointerException if the meta index holds no project configuration.
        return metaIndex.getValue(ProjectConfiguration.class).getConnectorsByType(repositoryConnectorType);
    }

    /**
     * @param metaIndex The {@link MetaIndex} from which to read the {@link ProjectConfiguration}
     * @return The list of found {@link ConnectorConfiguration}s
     * @throws StorageException Upon error while getting the {@link ProjectConfiguration}
     */
    public static List<ConnectorConfiguration> getRepositoryConnectors(MetaIndex metaIndex) throws StorageException {
        ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
        List<ConnectorConfiguration> connectors = new ArrayList<>();
        for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
            // Keeps every connector that has a repository type, whatever that type is.
            connectorConfiguration.getRepositoryType().ifPresent(connector -> connectors.add(connectorConfiguration));
        }
        return connectors;
    }


    /**
     * Checks whether the project is connected to a software composition tool.
     *
     * @return Whether the project is not connected to any of the supported software composition analysis tools.
     */
    public static boolean hasNoSoftwareCompositionToolConnected(ProjectStorageSystem projectStorageSystem) throws StorageException {
        return getSoftwareCompositionToolConnectorsInProject(projectStorageSystem).isEmpty();
    }

    /**
     * Gets the connected software composition tool connectors for the given project.
     *
     * @return The list of software composition tool connectors, or an empty list if there is no project configuration
     */
    public static List<ConnectorConfiguration> getSoftwareCompositionToolConnectorsInProject(
            ProjectStorageSystem projectStorageSystem) throws StorageException {
        ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
        if (projectConfig == null) {
            return List.of();
        }
        return projectConfig.getConnectorsByNames(ESoftwareCompositionAnalysisTool.getReadableNames());
    }

    /**
     * Gets all configured source code repository connectors.
     */
    public static List<ConnectorConfiguration> getSourceCodeRepositoryConnectors(ProjectConfiguration projectConfiguration,
                                                                                 ConfigurationInitializationContext context) throws StorageException {
        // Each connector is fully loaded, with options applied and init run, just to read its
        // type. Load failures are logged, not thrown.
        return projectConfiguration.getConnectors().stream()
                .filter(connector -> isSourceCodeRepositoryConnector(projectConfiguration.getInternalId(), connector, context))
                .toList();
    }

    private static boolean isSourceCodeRepositoryConnector(InternalProjectId projectId,
                                                           ConnectorConfiguration connector,
                                                           ConfigurationInitializationContext context) {
        try {
            return loadConnector(connector, context, projectId).getConnectorType() == EConnectorType.SOURCE_CODE_REPOSITORY;
        } catch (ProjectConfigurationException e) {
            LOGGER.error("Could not load connector {}.", connector.getIdentifier(), e);
            // Fallback when loading fails: the connector counts as a repository if its identifier
            // option is named "Connector Identifier".
            return CONNECTOR_IDENTIFIER_PARAMETER_NAME.equals(connector.getIdentifierOptionName());
        }
    }

    /**
     * Rejects the configuration if any transformation target equals the default branch exactly.
     * Targets are compared as literal strings, not as patterns.
     */
    public static void validateBranchTransformationTargets(PairList<String, String> branchTransformation,
                                                           String defaultBranchName) throws ConnectorValidationException {
        if (branchTransformation.getSecondList().contains(defaultBranchName)) {
            throw new ConnectorValidationException("The provided branch transformation patterns will exclude the set " +
                    "default branch '" + defaultBranchName + "' from the analysis. Please modify the transformation " +
                    "patterns so that there is no target that matches the default branch name or choose another default " +
                    "branch.");
        }
    }

    private static boolean isBranchMatchedByPattern(Pattern pattern, String branchName) {
        return pattern.matcher(branchName).matches();
    }

    /**
     * Uses full matches only. An empty collection gives false.
     */
    public static boolean isBranchMatchedByAnyPattern(String branchName, Collection<Pattern> patterns) {
        return patterns.stream().anyMatch(pattern -> isBranchMatchedByPattern(pattern, branchName));
    }

    /**
     * Registers the validator globally for all later consistency checks.
     */
    public static void registerConnectorConsistencyValidator(IConnectorDescriptorConsistencyValidator connectorConsistencyValidator) {
        CONNECTOR_CONSISTENCY_VALIDATORS.add(connectorConsistencyValidator);
    }

    public static void validateConnectorConsistency(List<ConnectorDescriptorBase> connectors, boolean usesExternalStorageBackend, List<PublicProjectId> projectIds) throws ConnectorValidationException {
        // Every validator runs in turn, and the first exception stops the rest.
        for (IConnectorDescriptorConsistencyValidator connectorConsistencyValidator : CONNECTOR_CONSISTENCY_VALIDATORS) {
            connectorConsistencyValidator.validate(connectors, usesExternalStorageBackend, projectIds);
        }
    }


    /**
     * Joins the given non-empty path elements with the '/' separator. The separator is only added to elements that do
     * not already end with it, and leading separators of all but the first element are stripped.
     */
    public static String concatenateNonEmptyWithSlash(String... itemsToConcatenate) {
        return concatenateNonEmptyWithSlash(Arrays.asList(itemsToConcatenate));
    }

    /** See {@link #concatenateNonEmptyWithSlash(String...)}. */
    private static String concatenateNonEmptyWithSlash(List<String> itemsToConcatenate) {
        // Null and empty elements are dropped first, so they add no extra separators.
        itemsToConcatenate = CollectionUtils.filter(itemsToConcatenate, item -> !StringUtils.isEmpty(item));
        if (itemsToConcatenate.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        // Each element except the last is made to end with exactly the '/' it gets. For example,
        // ("a/", "/b", "/c") -> "a/b/c".
        for (int i = 0; i < itemsToConcatenate.size() - 1; i++) {
            String item = itemsToConcatenate.get(i);
            if (i > 0) {
                // we strip leading '/' as well to make sure it is correctly ensured to be only ending.
                item = StringUtils.stripPrefix(item, "/");
            }
            sb.append(StringUtils.ensureEndsWith(item, "/"));
        }
        // The last element loses a leading '/' but keeps any trailing one. A single element also
        // loses its leading '/': "/x" -> "x".
        sb.append(StringUtils.stripPrefix(Objects.requireNonNull(CollectionUtils.getLast(itemsToConcatenate)), "/"));
        return sb.toString();
    }


    /**
     * Gets whether the arguments values are not equal.
     *
     * @return false if both parameters are null. If both are non-null, true if they are not equal based on
     * {@link Object#equals(Object)}. If exactly one is null, true if their string representations differ.
     */
    public static boolean configValueChanged(@Nullable Object oldValue, @Nullable Object newValue) {
        if (oldValue == null && newValue == null) {
            return false;
        }
        if (oldValue != null && newValue != null) {
            return !Objects.equals(oldValue, newValue);
        }
        // Exactly one value is null here, so the result depends on how safeToString renders null
        // compared with the other value.
        return !StringUtils.safeToString(oldValue).equals(StringUtils.safeToString(newValue));
    }

    private ConnectorUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
