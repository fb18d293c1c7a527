package com.melnevo.index.tests.extractor.custom;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.issue_reference.SpecItemEntityExtractor;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Extracts test cases based on configurable regexes. */
public class CustomTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Mandatory key for the test pattern map that contains the pattern with which test names can be extracted. */
	public static final String NAME_FIELD = "Name";

	/**
	 * When the same line break character ('\n') is in between two non-whitespace characters, we replace it with a
	 * space.
	 */
	private static final String SINGLE_LINE_BREAK = "(?<=[^\\s])\n(?=[^\\s])";

	/**
	 * Regexes to identify tests. There may be multiple properties to identify all information about a test. A
	 * {@link #NAME_FIELD} mapping must be present at least.
	 *
	 * Keys are property names, e.g. "Name", and capture group one must match the name / value.
	 */
	private final Map<String, Pattern> testPatterns;

	/**
	 * Creates an instance using the given map. The map must at least contain a mapping for the name.
	 */
	public CustomTestCaseExtractionStrategy(PairList<String, String> testPatterns) {
		// An empty map is allowed and turns extraction off; any non-empty map must have a Name
		// pattern, or the assertion below fails.
		this.testPatterns = testPatterns.mapSecond(Pattern::compile).toMap();

		CCSMAssert.isTrue(this.testPatterns.isEmpty() || this.testPatterns.containsKey(NAME_FIELD),
				"Test identification patterns must at least contain a Name field mapping!");
	}

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		// With no patterns configured nothing is extracted, which also keeps the missing Name
		// pattern from being looked up.
		if (testPatterns.isEmpty()) {
			return new PairList<>();
		}
		return detectTestsInCode(context);
	}

	private PairList<String, TestImplementation> detectTestsInCode(TokenElementTransformContext context) {
		// Identity set, so two distinct entities that compare equal are still treated as separate
		// tests.
		Set<ShallowEntity> alreadyDetectedEntities = new IdentityHashSet<>();
		PairList<String, TestImplementation> result = new PairList<>();
		Pattern namePattern = testPatterns.get(NAME_FIELD);
		// Only the first name found per entity counts; later names on the same entity are logged
		// and dropped.
		forEachPatternMatch(context, namePattern, (token, shallowEntity, testName) -> {
			if (alreadyDetectedEntities.contains(shallowEntity)) {
				LOGGER.warn("Discovered two test names for the same code entity in file " + context.getUniformPath()
						+ " at line " + token.getLineNumber() + ". Ignoring " + testName + "!");
				return;
			}
			UniformPath path = TestCaseExtractionUtils.convertToTestImplementationUniformPath(context.getUniformPath(),
					testName);
			TestImplementation testImplementation = buildTestImplementation(testName, context, shallowEntity);
			result.add(path.toString(), testImplementation);
			alreadyDetectedEntities.add(shallowEntity);

			LinkedHashMap<String, String> fields = extractFieldNames(context.getTokenElementInfo(),
					testImplementation.getLocationWithComment());
			LinkedHashMap<String, String> properties = testImplementation.getProperties();
			// Name is added last but putIfAbsent still lets it win over a property of the same
			// key, since a pattern keyed Name is never run by extractFieldNames.
			fields.put(NAME_FIELD, testName);
			// putIfAbsent keeps values the implementation already has instead of overwriting them.
			fields.forEach(properties::putIfAbsent);
		});
		return result;
	}

	/**
	 * Matches the given pattern against the filtered text of the provided context and processes each match to execute
	 * the given pattern consumer.
	 *
	 * @param context         The Token element transform context
	 * @param pattern         The pattern with exactly one matching group against which to match.
	 * @param patternConsumer The consumer executed for each pattern match.
	 */
	private static void forEachPatternMatch(TokenElementTransformContext context, Pattern pattern,
			PatternMatchConsumer patternConsumer) {
		List<ShallowEntity> entities = context.getShallowEntitiesWithPreprocessorTokens();
		String filteredText = context.getTokenElementInfo().getFilteredText();
		Matcher matcher = pattern.matcher(filteredText);
		while (matcher.find()) {
			String firstGroup = matcher.group(1);
			String uniformPath = context.getUniformPath();
			// A blank capture ends the whole scan, not just this match, so any later tests in the
			// file are not reported.
			if (firstGroup.isBlank()) {
				LOGGER.warn("Discovered a test property in " + uniformPath
						+ ", but its capture group one is empty! Complete match: " + matcher.group());
				return;
			}

			// Offsets of the filtered text are used against the token list, so group one has to
			// land inside a token for the match to count.
			IToken token = TokenStreamUtils.findFirstTokenOverlappingWith(context.getTokens(),
					matcher.start(1), matcher.end(1));
			if (token == null) {
				LOGGER.warn("No token found for test property match " + matcher.group() + " in file " + uniformPath);
				continue;
			}
			ShallowEntity shallowEntity = findMethodEntityForToken(entities, uniformPath, token);
			if (shallowEntity == null) {
				LOGGER.warn("No entity found for test property match " + matcher.group() + " in file " + uniformPath
						+ " at line " + token.getLineNumber());
				continue;
			}
			patternConsumer.process(token, shallowEntity, firstGroup);
		}
	}

	/**
	 * Returns the entity for the given token. If the entity found for the token is neither a method nor a meta
	 * entity, its closest method or meta parent is returned instead.
	 */
	private static ShallowEntity findMethodEntityForToken(List<ShallowEntity> entities, String uniformPath,
			IToken token) {
		// Matches usually sit in a comment; the entity the comment belongs to is looked up, then
		// widened to the nearest method or meta entity.
		ShallowEntity entityOfComment = SpecItemEntityExtractor.getSpecItemEntity(token, entities, uniformPath);
		if (entityOfComment == null || isMethodOrMeta(entityOfComment)) {
			return entityOfComment;
		}
		return ShallowEntityTraversalUtils
				.findParentEntity(entityOfComment, CustomTestCaseExtractionStrategy::isMethodOrMeta).orElse(null);
	}

	private static boolean isMethodOrMeta(ShallowEntity parent) {
		return parent.getType() == EShallowEntityType.METHOD
				|| parent.getType() == EShallowEntityType.META;
	}

	private static TestImplementation buildTestImplementation(String testName, TokenElementTransformContext context,
			ShallowEntity nonRawShallowEntity) {
		String implementationHash = TestCaseExtractionUtils.buildImplementationHash(nonRawShallowEntity);
		TextRegionLocation location = context.createLocationForNonRawShallowEntity(nonRawShallowEntity);
		TextRegionLocation codeLocationWithComment = TestCaseExtractionUtils
				.createCommentIncludingLocationForShallowEntity(context, nonRawShallowEntity, location,
						Function.identity());

		return new TestImplementation(testName, implementationHash, location,
				codeLocationWithComment);
	}

	/**
	 * Returns all non-name fields extracted from the method including its comment.
	 */
	private LinkedHashMap<String, String> extractFieldNames(TokenElementInfo tokenElementInfo,
			TextRegionLocation locationWithComment) {
		StringOffsetTransformer stringOffsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		String text = tokenElementInfo.getText();
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		// Runs each non-name pattern on the raw text, not the filtered text, limited to the test's
		// range including its comment; only the first match per pattern is kept.
		testPatterns.entrySet().stream().filter(entry -> !entry.getKey().equals(NAME_FIELD))
				.forEach(entry -> {
					Matcher matcher = entry.getValue().matcher(text);
					matcher.region(locationWithComment.getRawStartOffset(), locationWithComment.getRawEndOffset());
					if (matcher.find()) {
						// A match that starts in text the filter removed is ignored, so properties
						// in excluded regions are not picked up.
						if (stringOffsetTransformer.isFilteredOffset(matcher.start(1))) {
							return;
						}
						String match = matcher.group(1);
						if (isMatchOnCommentToken(tokenElementInfo, matcher.start(1), matcher.end(1))) {
							// Comment markers are removed from comment matches so only the comment
							// text ends up in the value.
							match = LanguageProperties.of(tokenElementInfo.getLanguage()).getCommentContent(match);
						}

						// Single line breaks between words become spaces, so a wrapped value reads
						// as one line; blank-line breaks stay. For example "a\nb" becomes "a b".
						String value = match.replaceAll(SINGLE_LINE_BREAK, " ").trim();

						result.put(entry.getKey(), value);
					}
				});
		return result;
	}

	private static boolean isMatchOnCommentToken(TokenElementInfo tokenElementInfo, int startOffset, int endOffset) {
		IToken token = TokenStreamUtils.findFirstTokenOverlappingWith(tokenElementInfo.getTokens(), startOffset,
				endOffset);
		return token != null && TokenUtils.isCommentToken(token);
	}

	/**
	 * A function that processes a token, entity, and test name for each pattern match.
	 */
	private interface PatternMatchConsumer {
		void process(IToken token, ShallowEntity shallowEntity, String testName);
	}
}
