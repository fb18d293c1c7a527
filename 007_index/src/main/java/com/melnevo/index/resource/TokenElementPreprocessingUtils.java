package com.melnevo.index.resource;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to get access to the unpreprocessed shallow parsed element for a token element.
 * Tries to parse the element using shallow parser.
 * In case of an error in parsing, falls back on the shallow entities already
 * stored in the {@link TokenElementInfo} object.
 */
public class TokenElementPreprocessingUtils {

	/**
	 * Parse failures are logged only with the element path; the exception itself is rethrown to
	 * the caller.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Tries to parse the given token element using a shallow parser.
	 * In case of an error in parsing, falls back on the shallow entities already
	 * stored in the {@link TokenElementInfo} object.
	 */
	public static List<ShallowEntity> getUnpreprocessedEntitiesIfPossible(TokenElementInfo element) {
		ELanguage language = element.getLanguage();
		// Only C, C++, Objective-C and Objective-C++ are reparsed; other languages keep the stored
		// entities without preprocessor tokens.
		if (!language.isCppOrC() && !language.isObjectiveCOrObjectiveCpp()) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		List<ShallowEntity> entities = getUnpreprocessedShallowEntities(element);
		// An incomplete parse result is replaced by the stored entities, so callers never receive
		// a partly parsed tree from this path.
		if (ShallowEntityTraversalUtils.findIncompleteEntity(entities) != null) {
			entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		return entities;
	}

	/**
	 * Tries to parse the given {@link TokenElementInfo} using shallow parsing, without performing
	 * any preprocessing on the pre-computed tokens.
	 */
	private static List<ShallowEntity> getUnpreprocessedShallowEntities(TokenElementInfo element) {
		// Languages without a preprocessor have nothing to undo, so the stored entities already
		// match the raw tokens.
		if (!PreprocessorUtils.hasPreprocessor(element.getLanguage())) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			// Null is returned when no parser exists for the language and then reaches
			// findIncompleteEntity above.
			return null;
		}
		try {
			return ShallowParserFactory.createParser(element.getLanguage())
					.parseTopLevel(element.getTokens());
		} catch (ShallowParserException e) {
			// supportsLanguage was checked just before, so a missing parser here is treated as an
			// impossible state.
			throw new AssertionError(
					"Impossible, as we checked for language " + element.getLanguage() + " before!", e);
		} catch (Error | RuntimeException e) { // NOSONAR
			// Log the affected path and rethrow
			LOGGER.error("Error while parsing " + element.getUniformPath());
			// The error is rethrown unchanged after logging, so this method never falls back to
			// the stored entities on unexpected failures.
			throw e;
		}
	}

}
