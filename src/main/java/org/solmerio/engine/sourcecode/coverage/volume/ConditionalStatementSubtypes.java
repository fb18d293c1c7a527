package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The subtypes of the statements that branch on a condition (ifs and loops), per language. Only the
 * languages listed here support branch coverage.
 */
public class ConditionalStatementSubtypes {

	/** Conditional statement subtypes of the C-like languages, as named by their shallow parser. */
	private static final Set<String> CLIKE_SUBTYPES = Set.of("if", "else if", "while", "do", "for");

	/** The conditional statement subtypes by language. */
	private static final Map<ELanguage, Set<String>> SUBTYPES_BY_LANGUAGE = new EnumMap<>(ELanguage.class);

	static {
		SUBTYPES_BY_LANGUAGE.put(ELanguage.JAVA, CLIKE_SUBTYPES);
		SUBTYPES_BY_LANGUAGE.put(ELanguage.C, CLIKE_SUBTYPES);
		SUBTYPES_BY_LANGUAGE.put(ELanguage.CPP, CLIKE_SUBTYPES);
		SUBTYPES_BY_LANGUAGE.put(ELanguage.JAVASCRIPT, CLIKE_SUBTYPES);
		SUBTYPES_BY_LANGUAGE.put(ELanguage.CS, Set.of("if", "else if", "while", "do", "for", "foreach"));
		SUBTYPES_BY_LANGUAGE.put(ELanguage.PYTHON, Set.of("if", "elif", "while", "for"));
	}

	private ConditionalStatementSubtypes() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the entity is a conditional statement (an if or a loop) of the language of its first
	 * token.
	 */
	public static boolean isConditionalStatement(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (tokens.isEmpty()) {
			return false;
		}
		return isConditionalStatement(entity, tokens.getFirst().getLanguage());
	}

	/** Returns whether the entity is a conditional statement (an if or a loop) of the given language. */
	public static boolean isConditionalStatement(ShallowEntity entity, ELanguage language) {
		Set<String> subtypes = SUBTYPES_BY_LANGUAGE.get(language);
		return subtypes != null && entity.getType() == EShallowEntityType.STATEMENT
				&& subtypes.contains(entity.getSubtype());
	}

	/** Returns whether branch coverage can be determined for the language. */
	public static boolean supportsLanguageForBranchCoverage(ELanguage language) {
		return SUBTYPES_BY_LANGUAGE.containsKey(language);
	}
}
