/*
 * Turns a connector configuration's raw option strings into ready-to-use matchers: file
 * include/exclude patterns, test-code patterns, content-exclude regexes, a language mapping, an
 * optional connector-identifier prefix and reversed path transformations. The constructor parses
 * every option once, and the public query methods then only read the resulting final fields.
 * includesPath strips the identifier prefix and tries the plain include patterns. If they do not
 * match, it searches breadth-first over the reversed transformations for a path that is included.
 * toShallowConnectorConfigs builds one instance per connector that has a repository type, and all
 * of them share a single flag computed over the whole connector list.
 */
package com.melnevo.index.precommit;

import com.google.common.base.Splitter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnectorDescriptor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.NonNull;

/** Captures individual, derived, transformed config parameters of a repository connector */
public class RepositoryConnectorShallowConfig {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Backed by a HashMap, so when several patterns match a path, whichever entry the map iterates
	 * first wins. Pattern compares by identity, so identical pattern strings stay separate keys.
	 */
	private final Map<Pattern, ELanguage> languageMapping;
	private final PatternList compiledContentExcludePatterns;
	/**
	 * False when the option is absent or cannot be parsed as a boolean.
	 */
	public final boolean sourceLibraryConnector;
	private final IncludeExcludeAntPatternSupport includeExcludePattern;
	private final IncludeExcludePatternSupportBase testCodeIncludeExcludePattern;
	/**
	 * Either empty or the connector identifier followed by "/". includesPath strips it from paths
	 * before matching.
	 */
	private final String prependedConnectorIdentifier;
	private final String type;
	/**
	 * Holds the reversed prefix transformations first and the reversed general transformations
	 * after them. Each entry maps a transformed path back to its source form.
	 */
	private final UnmodifiableList<RegexReplacement> reversedPathTransformations;

	/**
	 * @param connectorConfiguration The configuration of the connector to parse the options from
	 * @param hasMultipleNonArtifactStoreRepositoryConnectors Whether there are multiple non-artifact-store repository
	 *                                                        connectors; decides the automatic setting of the
	 *                                                        "Prepend Connector Identifier" option.
	 */
	public RepositoryConnectorShallowConfig(ConnectorConfiguration connectorConfiguration,
											boolean hasMultipleNonArtifactStoreRepositoryConnectors) {
		this.type = connectorConfiguration.getType();
		this.includeExcludePattern = extractIncludeExcludeAntPatternSupport(connectorConfiguration);
		this.testCodeIncludeExcludePattern = extractIncludeExcludeTestCodePatternSupport(connectorConfiguration);
		this.sourceLibraryConnector = extractSourceLibraryConnectorOption(connectorConfiguration);
		this.languageMapping = extractLanguageMapping(connectorConfiguration);
		this.compiledContentExcludePatterns = extractContentExcludePatterns(connectorConfiguration);
		// This is the only extraction that depends on the other connectors, through the shared
		// flag.
		this.prependedConnectorIdentifier =
				extractPrependedConnectorIdentifier(connectorConfiguration, hasMultipleNonArtifactStoreRepositoryConnectors);
		this.reversedPathTransformations = extractReversedPathPrefixTransformation(connectorConfiguration);
	}

	/**
	 * Converts each connector configuration that has a repository type to its shallow config counterpart.
	 *
	 * @see com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase#hasMultipleNonArtifactStoreRepositoryConnectors
	 */
	public static List<RepositoryConnectorShallowConfig> toShallowConnectorConfigs(
			List<? extends ConnectorConfiguration> connectors) {
		// Computed over all given connectors, including those without a repository type that are
		// filtered out below.
		boolean hasMultipleNonArtifactStoreRepositoryConnectors =
				RepositoryConnectorDescriptorBase.hasMultipleNonArtifactStoreRepositoryConnectors(connectors);
		// Connectors without a repository type are dropped, so the result can be shorter than the
		// input.
		return connectors.stream().filter(connector -> connector.getRepositoryType().isPresent())
				.map(connector -> new RepositoryConnectorShallowConfig(connector,
						hasMultipleNonArtifactStoreRepositoryConnectors)).toList();
	}

	/**
	 * Returns the connector identifier terminated by a forward slash if prepending the connector identifier is enabled,
	 * or an empty string otherwise.
	 */
	private static String extractPrependedConnectorIdentifier(
			ConnectorConfiguration connectorConfiguration, boolean hasMultipleNonArtifactStoreRepositoryConnectors) {
		// A missing "Prepend Connector Identifier" option raises a NullPointerException here
		// instead of falling back to a default.
		AutoToggleOption prependConnectorIdentifier =
				AutoToggleOption.fromName(Objects.requireNonNull(connectorConfiguration.getOptionValue(
						"Prepend Connector Identifier")));
		if (!prependConnectorIdentifier.isEnabled(hasMultipleNonArtifactStoreRepositoryConnectors)) {
			return "";
		}
		String connectorIdentifier =
				connectorConfiguration.getOptionValue("Connector Identifier");
		// For example, identifier "backend" yields "backend/", which includesPath later removes
		// from "backend/src/A.java".
		return connectorIdentifier + "/";
	}

	@NonNull
	private static IncludeExcludeAntPatternSupport extractIncludeExcludeAntPatternSupport(
			ConnectorConfiguration connectorConfiguration) {
		String includeOptionValue =
				connectorConfiguration.getOptionValue("Included file names");
		// A missing option is parsed as an empty string, and so as an empty pattern list.
		if (includeOptionValue == null) {
			includeOptionValue = "";
		}
		String excludeOptionValue =
				connectorConfiguration.getOptionValue("Excluded file names");
		if (excludeOptionValue == null) {
			excludeOptionValue = "";
		}
		List<String> codeIncludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(includeOptionValue);
		List<String> codeExcludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeOptionValue);
		return new IncludeExcludeAntPatternSupport(codeIncludePatterns, codeExcludePatterns);
	}

	@NonNull
	private static IncludeExcludePatternSupportBase extractIncludeExcludeTestCodePatternSupport(
			ConnectorConfiguration connectorConfiguration) {
		String includeOptionValue = connectorConfiguration.getOptionValue(
				"Test-code path pattern");
		if (includeOptionValue == null) {
			includeOptionValue = "";
		}
		String excludeOptionValue = connectorConfiguration.getOptionValue(
				"Test-code path exclude pattern");
		if (excludeOptionValue == null) {
			excludeOptionValue = "";
		}	List<String> testCodeIncludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(includeOptionValue);
		List<String> testCodeExcludePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeOptionValue);
		String patternTypeValue = connectorConfiguration.getOptionValue(
				"Test-code pattern type");
		// Without an explicit pattern type, test-code patterns are treated as ant patterns, the
		// same as the ANT case.
		if (patternTypeValue == null) {
			return new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
		}

		// An unknown type name throws IllegalArgumentException, which is not caught and so escapes
		// the constructor. The switch has no default, so REGEX and ANT cover every EPatternType
		// constant.
		EPatternType patternType = EPatternType.valueOf(patternTypeValue);
		return switch (patternType) {
			case REGEX -> new IncludeExcludeRegexSupport(testCodeIncludePatterns, testCodeExcludePatterns);
			case ANT -> new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
		};
	}

	private static boolean extractSourceLibraryConnectorOption(ConnectorConfiguration connectorConfiguration) {
		try {
			String optionValue = connectorConfiguration.getOptionValue(
					"Source library connector");
			if (optionValue == null) {
				return false;
			}
			// A value that fails to parse is logged below and treated as false rather than failing
			// construction.
			return BooleanOptionDescriptor.parseBoolean(optionValue,
					"Source library connector");
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Exception while parsing option \"SourceLibraryConnector\" of connector {}. Assuming false.",
					connectorConfiguration.getIdentifier(), e);
			return false;
		}
	}

	@NonNull
	private static PatternList extractContentExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// Patterns are collected outside the try, so only compile errors are caught. One bad
		// pattern discards the whole list, not just itself.
		List<String> contentExcludePatterns = collectExcludePatterns(connectorConfiguration);
		try {
			PatternList compiledContentExcludePatterns = new PatternList();
			for (String contentExcludePattern : contentExcludePatterns) {
				compiledContentExcludePatterns.add(CommonUtils.compilePattern(contentExcludePattern));
			}
			return compiledContentExcludePatterns;
		} catch (SolmeRioException e) {
			LOGGER.warn("Exception while parsing option \"Content exclude\" of connector {}. Assuming no content excludes.",
					connectorConfiguration.getIdentifier(), e);
			return new PatternList();
		}
	}

	private static List<String> collectExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		List<String> patterns = new ArrayList<>();
		String basePatterns = connectorConfiguration.getOptionValue("Content exclude");
		if (basePatterns != null) {
			patterns.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(basePatterns));
		}
		// ABAP git connectors always get the generated-code patterns, plus the separate
		// ABAP-specific content exclude option when it is set.
		if (connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT)) {
			patterns.addAll(AbapRepositoryConnectorDescriptor.GENERATED_CODE_PATTERNS);
			String abapPatterns = connectorConfiguration.getOptionValue(
					"Content exclude (ABAP)");
			if (abapPatterns != null) {
				patterns.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(abapPatterns));
			}
		}
		return patterns;
	}

	@NonNull
	private static Map<Pattern, ELanguage> extractLanguageMapping(ConnectorConfiguration connectorConfiguration) {
		try {
			String optionValue =
					connectorConfiguration.getOptionValue("Language mapping");
			if (optionValue == null) {
				return Collections.emptyMap();
			}
			PairList<String, String> languageMappingOption =
					StringValuePairListOptionDescriptor.parseFromString(optionValue
					);
			Map<Pattern, ELanguage> parsedLanguageMappings = new HashMap<>();
			for (Pair<String, String> languageMappingEntry : languageMappingOption) {
				// Each ant-style path pattern from the first half of a pair is converted into a
				// regex.
				Pattern pattern = AntPatternUtils.convertPattern(languageMappingEntry.getFirst(), false);
				// An unknown language name throws IllegalArgumentException, which the catch below
				// handles by dropping the entire mapping.
				ELanguage language = ELanguage.valueOf(languageMappingEntry.getSecond());
				parsedLanguageMappings.put(pattern, language);
			}
			return parsedLanguageMappings;
		} catch (ProjectConfigurationException | IllegalArgumentException e) {
			LOGGER.warn("Exception while parsing option \"Language mapping\" of connector {}. Assuming no language mappings.",
					connectorConfiguration.getIdentifier(), e);
			return Collections.emptyMap();
		}
	}

	/**
	 * @see RepositoryConnectorShallowConfig#fileIsIncludedWithTransformations
	 */
	private static UnmodifiableList<RegexReplacement> extractReversedPathPrefixTransformation(
			ConnectorConfiguration connectorConfiguration) {
		ArrayList<RegexReplacement> result = new ArrayList<>();
		// Prefix transformations are anchored with "^", so they only rewrite the start of a path.
		// They come before the general ones, so search chains apply them earlier.
		result.addAll(fillReversedPathTransformation(
				connectorConfiguration.getOptionValue(
						"Path prefix transformation"), "^"));
		result.addAll(fillReversedPathTransformation(
				connectorConfiguration.getOptionValue(
						"Path transformation"), ""));
		return CollectionUtils.asUnmodifiable(result);
	}

	private static List<RegexReplacement> fillReversedPathTransformation(String transformationString, String prefix) {
		// A null or empty option contributes no transformations.
		if (StringUtils.isEmpty(transformationString)) {
			return Collections.emptyList();
		}
		List<RegexReplacement> reversedTransformation = new ArrayList<>();
		// Entries are separated by commas, and each must read "from -> to". The split keeps at
		// most two parts, so any further "->" stays in the second part. The regex is built from
		// the "to" side and the replacement is the "from" side, which inverts the transformation.
		// Because of addFirst, the last configured entry ends up first. For example, "src/ ->
		// code/, lib/ -> ext/" with prefix "^" gives [^ext/ to lib/, ^code/ to src/].
		for (String singleTransformationString : transformationString.split(",")) {
			List<String> split = Splitter.on("->").limit(2).trimResults().splitToList(singleTransformationString);
			reversedTransformation
					.addFirst(new RegexReplacement(prefix + split.get(1), split.get(0)));
		}
		return reversedTransformation;
	}

	/**
	 * Checks whether the given path becomes included by the connector after applying the reversed path
	 * transformations. Starting from each transformation, paths are explored breadth-first; on each transformed path
	 * only transformations later in the configured order are applied, so each transformation is used at most once per
	 * chain. Transformations that do not change the path end that chain.
	 */
	private boolean fileIsIncludedWithTransformations(String uniformPath) {
		// With no transformations configured, the fallback can never include a path.
		if (this.reversedPathTransformations.isEmpty()) {
			return false;
		}
		Queue<Pair<String, Integer>> transformations = new LinkedList<>();
		// The original path is seeded once per transformation, so any transformation can start a
		// chain.
		for (int i = 0; i < reversedPathTransformations.size(); i++) {
			transformations.offer(Pair.createPair(uniformPath, i));
		}
		while (!transformations.isEmpty()) {
			Pair<String, Integer> pair = transformations.poll();
			String currentPath = pair.getFirst();
			Integer currentTransformation = pair.getSecond();
			RegexReplacement expr = reversedPathTransformations.get(currentTransformation);
			Matcher matcher = expr.getPattern().matcher(currentPath);
			String replacement = expr.getReplacement();
			// replaceAll rewrites every match. Anchored prefix patterns can therefore only change
			// the start of the path.
			String transformedPath = matcher.replaceAll(replacement);
			// A transformation that leaves the path unchanged ends this chain, and none of its
			// successors are queued for it.
			if (Objects.equals(currentPath, transformedPath)) {
				continue;
			}
			if (fileIsIncluded(transformedPath)) {
				return true;
			}
			// Only higher indexes are queued, so each chain strictly increases its index and the
			// search ends after at most one step per transformation. For example, with two
			// transformations the seeds are (p,0) and (p,1). If index 0 turns p into q and q is
			// not included, (q,1) is added.
			for (int i = currentTransformation + 1; i < reversedPathTransformations.size(); i++) {
				transformations.offer(Pair.createPair(transformedPath, i));
			}
		}
		return false;
	}

	private boolean fileIsIncluded(String uniformPath) {
		return includeExcludePattern.isIncluded(uniformPath);
	}

	/** Whether the given path is test code. */
	public boolean isTestCode(CodeUniformPath uniformPath) {
		// Test-code patterns match the full migration-frontier string; the connector identifier
		// prefix is not stripped here, unlike in includesPath.
		return testCodeIncludeExcludePattern.isIncluded(uniformPath.toStringAsMigrationFrontier());
	}

	/** Whether the given content matches a content exclude pattern and should therefore be skipped. */
	public boolean isContentExcluded(String fileContent) {
		return compiledContentExcludePatterns.findsAnyIn(fileContent);
	}

	/** The raw type of the connector. */
	public String getType() {
		return type;
	}

	/** Maps the given path to a language according to the configured language mapping patterns. */
	public Optional<ELanguage> getLanguageMapping(String path) {
		for (Map.Entry<Pattern, ELanguage> entry : languageMapping.entrySet()) {
			// matches() requires the whole path to match the pattern, not just a substring of it.
			if (entry.getKey().matcher(path).matches()) {
				return Optional.of(entry.getValue());
			}
		}

		return Optional.empty();
	}

	public Optional<ERepositoryConnector> getRepositoryType() {
		// The raw type is looked up on every call. The result is empty when the type is not a
		// known readable name.
		return ERepositoryConnector.findByReadableName(getType());
	}

	/** Checks whether the path is included by the connector */
	public boolean includesPath(CodeUniformPath uniformPath) {
		String uniformPathWithoutRepoIdentifier =
				StringUtils.stripPrefix(uniformPath.toStringAsMigrationFrontier(), prependedConnectorIdentifier);
		if (fileIsIncluded(uniformPathWithoutRepoIdentifier)) {
			return true;
		}
		// The transformation search runs only when the stripped path is not directly included.
		return this.fileIsIncludedWithTransformations(uniformPathWithoutRepoIdentifier);
	}
}
