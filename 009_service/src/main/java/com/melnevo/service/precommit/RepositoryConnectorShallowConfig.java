package com.melnevo.service.precommit;

import com.google.common.base.Splitter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.string.StringUtils;

/** The subset of {@link ConnectorConfiguration} we are interested in. */
public class RepositoryConnectorShallowConfig {

	/**
	 * Shared logger; parse failures in the option readers are logged here as warnings instead of
	 * being thrown, so a malformed option never stops the connector config from being built.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Keys are whole-path patterns converted from ant patterns. Iteration order is a HashMap's, so
	 * when two patterns match the same path, which language wins is unspecified.
	 */
	private final Map<Pattern, ELanguage> languageMapping;
	private final PatternList compiledContentExcludePatterns;
	final boolean sourceLibraryConnector;
	private final IncludeExcludeAntPatternSupport includeExcludePattern;
	private final String prependedRepositoryIdentifier;
	private final String type;
	/**
	 * Already reversed: prefix transformations come first, then path transformations, and each
	 * group is in the reverse of its configured order.
	 */
	private final UnmodifiableList<RegexReplacement> reversedPathTransformations;
	private final String repositoryIdentifier;

	/**
	 * Reads only the options precommit needs. Every extractor falls back to a neutral default
	 * (empty, false or no-op) when its option is absent or fails to parse.
	 */
	RepositoryConnectorShallowConfig(ConnectorConfiguration connectorConfiguration) {
		this.type = connectorConfiguration.getType();
		this.repositoryIdentifier = connectorConfiguration.getIdentifier();
		this.includeExcludePattern = extractIncludeExcludeAntPatternSupport(connectorConfiguration);
		this.sourceLibraryConnector = extractSourceLibraryConnectorOption(connectorConfiguration);
		this.languageMapping = extractLanguageMapping(connectorConfiguration);
		this.compiledContentExcludePatterns = extractContentExcludePatterns(connectorConfiguration);
		this.prependedRepositoryIdentifier = extractPrependedRepositoryIdentifier(connectorConfiguration);
		this.reversedPathTransformations = extractReversedPathPrefixTransformation(connectorConfiguration);
	}

	/**
	 * Returns "" when the flag is absent or not "true", since Boolean.parseBoolean treats null as
	 * false. Otherwise it returns the identifier plus a slash, e.g. "repo1" becomes "repo1/".
	 */
	private static String extractPrependedRepositoryIdentifier(ConnectorConfiguration connectorConfiguration) {
		var identifierIsPrepended = Boolean
				.parseBoolean(connectorConfiguration.getOptionValue("Prepend repository identifier"));
		if (!identifierIsPrepended) {
			return "";
		}

		var repositoryIdentifier =
				connectorConfiguration.getOptionValue("Repository identifier");
		return repositoryIdentifier + "/";
	}

	/**
	 * A missing include or exclude option is treated as an empty list, so a connector without
	 * either option gets the pattern support's default behaviour for empty lists.
	 */
	private static @NonNull IncludeExcludeAntPatternSupport extractIncludeExcludeAntPatternSupport(ConnectorConfiguration connectorConfiguration) {
		var includeOptionValue =
				connectorConfiguration.getOptionValue("Included file names");
		if (includeOptionValue == null) {
			includeOptionValue = "";
		}
		var excludeOptionValue =
				connectorConfiguration.getOptionValue("Excluded file names");
		if (excludeOptionValue == null) {
			excludeOptionValue = "";
		}

		var testCodeIncludePatterns =
				CollectionOptionDescriptorBase.parseStringToListOfStrings(includeOptionValue);
		var testCodeExcludePatterns =
				CollectionOptionDescriptorBase.parseStringToListOfStrings(excludeOptionValue);
		return new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
	}

	/**
	 * Only a ProjectConfigurationException from parsing is caught. An unparsable value is logged
	 * and read as false, the same as a missing option.
	 */
	private static boolean extractSourceLibraryConnectorOption(ConnectorConfiguration connectorConfiguration) {
		try {
			var optionValue =
					connectorConfiguration.getOptionValue("Source library connector");
			if (optionValue == null) {
				return false;
			}
			return BooleanOptionDescriptor.parseBoolean(optionValue,
						"Source library connector");
		} catch (ProjectConfigurationException e) {
			LOGGER.warn("Exception while parsing option \"SourceLibraryConnector\" of connector " +
					connectorConfiguration.getIdentifier() + ". Assuming false.", e);
			return false;
		}
	}

	/**
	 * If one pattern fails to compile, the whole list is dropped, including the generated-code
	 * patterns and any that compiled fine, and no content is excluded.
	 */
	private static @NonNull PatternList extractContentExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		List<String> contentExcludePatterns = collectExcludePatterns(connectorConfiguration);
		try {

			PatternList compiledContentExcludePatterns = new PatternList();
			for (String contentExcludePattern : contentExcludePatterns) {
				compiledContentExcludePatterns.add(CommonUtils.compilePattern(contentExcludePattern));
			}
			return compiledContentExcludePatterns;
		} catch (SolmeRioException e) {
			LOGGER.warn("Exception while parsing option \"Content exclude\" of connector {}. " +
					"Assuming no content excludes.", connectorConfiguration.getIdentifier(), e);
			return new PatternList();
		}
	}

	/**
	 * The ABAP generated-code patterns and the ABAP-specific option apply only when the connector
	 * type is abapGit. They are added after the general content excludes.
	 */
	private static List<String> collectExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		List<String> patterns = new ArrayList<>();
		String basePatterns = connectorConfiguration.getOptionValue("Content exclude");
		if (basePatterns != null) {
			patterns.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(basePatterns));
		}

		if (ERepositoryConnector.ABAP_GIT.getReadableName().equals(connectorConfiguration.getType())) {
			patterns.addAll(AbapRepositoryConnectorDescriptor.GENERATED_CODE_PATTERNS);
			String abapPatterns = connectorConfiguration.getOptionValue("Content exclude (ABAP)");
			if (abapPatterns != null) {
				patterns.addAll(CollectionOptionDescriptorBase.parseStringToListOfStrings(abapPatterns));
			}
		}
		return patterns;
	}

	/**
	 * An invalid entry (a bad pair list or an unknown language name causing
	 * IllegalArgumentException from valueOf) discards every mapping, not just the bad one.
	 */
	private static @NonNull Map<Pattern, ELanguage> extractLanguageMapping(ConnectorConfiguration connectorConfiguration) {
		try {
			var optionValue =
					connectorConfiguration.getOptionValue("Language mapping");
			if (optionValue == null) {
				return Collections.emptyMap();
			}
			PairList<String, String> languageMappingOption =
					StringValuePairListOptionDescriptor.parseFromString(optionValue);
			Map<Pattern, ELanguage> parsedLanguageMappings = new HashMap<>();
			for (Pair<String, String> languageMappingEntry : languageMappingOption) {
				// The second argument is passed as false, the same for every mapping entry.
				Pattern pattern = AntPatternUtils.convertPattern(languageMappingEntry.getFirst(), false);
				ELanguage language = ELanguage.valueOf(languageMappingEntry.getSecond());

				parsedLanguageMappings.put(pattern, language);
			}
			return parsedLanguageMappings;
		} catch (ProjectConfigurationException | IllegalArgumentException e) {
			LOGGER.warn("Exception while parsing option \"Language mapping\" of connector " +
					connectorConfiguration.getIdentifier() + ". Assuming no language mappings.", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Takes transformation strings (these are the path prefix and path transformations) in the
	 * form "thetransformation -> thefilepath" and reverses the transformation so that we can try this on the single
	 * file provided and get out the original path.
	 */
	private static UnmodifiableList<RegexReplacement> extractReversedPathPrefixTransformation(ConnectorConfiguration connectorConfiguration) {
		ArrayList<RegexReplacement> reversedPathPrefixTransformation = new ArrayList<>();

		// The prefix transformation is treated as a full prefix transformation
		reversedPathPrefixTransformation.addAll(
				fillReversedPathTransformation(connectorConfiguration.getOptionValue("Path prefix transformation"),
						"^"));

		// The path transformations are applied without anchoring
		reversedPathPrefixTransformation.addAll(
				fillReversedPathTransformation(connectorConfiguration.getOptionValue("Path transformation"),
						""));

		return CollectionUtils.asUnmodifiable(reversedPathPrefixTransformation);
	}

	private static List<RegexReplacement> fillReversedPathTransformation(String transformationString, String prefix) {
		if (StringUtils.isEmpty(transformationString)) {
			return Collections.emptyList();
		}

		List<RegexReplacement> reversedTransformation = new ArrayList<>();

		// Entries are split on commas, so a transformation that contains a comma itself cannot be
		// expressed. An entry without "->" makes split.get(1) throw IndexOutOfBoundsException, and
		// that is not caught here.
		for (String singleTransformationString : transformationString.split(",")) {
			// transformations are of the form "thetransformation -> thefilepath"
			List<String> split = Splitter.on("->").limit(2).trimResults().splitToList(singleTransformationString);
			// Swaps the two sides so the rule maps a file path back to its source, and inserts at
			// index 0 so the list runs in reverse order. With prefix "^", "a -> b/" becomes
			// pattern "^b/" and replacement "a".
			reversedTransformation.add(0, new RegexReplacement(prefix + split.get(1), split.get(0)));
		}

		return reversedTransformation;
	}

	/**
	 * Returns true if the file at the given path is included if the path is transformed with any of its transformation.
	 * For this, we keep track of every possible combination of transformations, created by the graph of files that can
	 * be reached via applying only one transformation to a file. E.g., for the file path `prefix/src/a.txt`, we get
	 * the prefix- transformed path as given path reached via its transformation. With another set of transformations
	 * that transform `test/data/a.txt -> src/a.txt`, the file could also be reached via that transformation with the
	 * file path `test/data/a.txt`. With all transformations, we get `[prefix/src/a.txt, src/a.txt, test/data/a.txt,
	 * prefix/test/data/a.txt, ..]`.
	 */
	public boolean fileIsIncludedWithTransformations(String uniformPath) {

		// With no transformations, the untransformed path is never checked here; callers test
		// fileIsIncluded separately.
		if (this.reversedPathTransformations.isEmpty()) {
			return false;
		}

		Queue<Pair<String, Integer>> transformations = new LinkedList<>();
		// One start entry per transformation, so any transformation can be the first one applied
		// to the original path.
		for (int index = 0; index < this.reversedPathTransformations.size(); index++) {
			// For every path of the file, create a queue so that all implicit paths will
			// also be tried.
			transformations.offer(Pair.createPair(uniformPath, index));
		}

		while (!transformations.isEmpty()) {
			Pair<String, Integer> pair = transformations.poll();
			String currentPath = pair.getFirst();
			Integer currentTransformation = pair.getSecond();
			// The Integer from the pair is auto-unboxed to an index; it is always within range
			// because only indices below size() are queued.
			RegexReplacement expr = this.reversedPathTransformations.get(currentTransformation);

			Matcher matcher = expr.getPattern().matcher(currentPath);
			String replacement = expr.getReplacement();
			String transformedPath = matcher.replaceAll(replacement);

			// If the pattern replaces nothing, its still the same path and we can ignore
			// it.
			if (Objects.equals(currentPath, transformedPath)) {
				continue;
			}

			// If the transformed path is included, at any of the graph- layer, we return
			// true.
			if (fileIsIncluded(transformedPath)) {
				return true;
			}

			// Create the new paths (tree children) by offering all transformations followed
			// (children) the last one applied to the path (parent) to the queue.
			for (int index = currentTransformation + 1; index < this.reversedPathTransformations.size(); index++) {
				transformations.offer(Pair.createPair(transformedPath, index));
			}
		}

		// If no transformation was included, return false
		return false;
	}

	public boolean fileIsIncluded(String uniformPath) {
		return includeExcludePattern.isIncluded(uniformPath);
	}

	/**
	 * True if any compiled pattern is found anywhere in the content. An empty list never excludes
	 * anything.
	 */
	public boolean isContentExcluded(String fileContent) {
		return compiledContentExcludePatterns.findsAnyIn(fileContent);
	}

	public String getType() {
		return type;
	}

	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/**
	 * Returns the first pattern that matches the whole path, in HashMap iteration order.
	 */
	public Optional<ELanguage> getLanguageMapping(String path) {
		for (Map.Entry<Pattern, ELanguage> entry : languageMapping.entrySet()) {
			if (entry.getKey().matcher(path).matches()) {
				return Optional.of(entry.getValue());
			}
		}

		return Optional.empty();
	}

	/**
	 * Returns the repository identifier that should be prepended to the paths assembled for this connector or an empty string
	 * if nothing should be prepended.
	 */
	public String getPrependedRepositoryIdentifier() {
		return prependedRepositoryIdentifier;
	}

}
