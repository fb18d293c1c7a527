package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Determines the coverable lines of coverable entities (see {@link CoverableStatementUtils}).
 */
public class CoverableLineUtils {

	/** Languages with a do-while loop whose condition follows the loop body. */
	private static final Set<ELanguage> TRAILING_LOOP_CONDITION_LANGUAGES = EnumSet.copyOf(
			LanguageGroups.C_AND_DERIVATIVES);

	static {
		TRAILING_LOOP_CONDITION_LANGUAGES.addAll(List.of(ELanguage.JAVA, ELanguage.CS, ELanguage.JAVASCRIPT));
	}

	private CoverableLineUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the 1-based lines used by the given entities. An entity uses the lines of its own start tokens,
	 * i.e. its header without the nested entities (which are entities of their own); a token spanning several
	 * lines (e.g. a multi-line string) uses all of them. In languages with a do-while loop, the lines of the
	 * trailing <code>while (...)</code> of a do loop are used as well, as its condition is executed there.
	 */
	public static Set<Integer> determineLinesFromEntities(ELanguage language, Collection<ShallowEntity> entities) {
		Set<Integer> lines = new TreeSet<>();
		for (ShallowEntity entity : entities) {
			addLines(entity.ownStartTokens(), lines);
			if (hasTrailingLoopCondition(language, entity)) {
				addLines(entity.ownEndTokens(), lines);
			}
		}
		return lines;
	}

	/** Returns whether the entity is a do loop whose own end tokens hold its condition. */
	private static boolean hasTrailingLoopCondition(ELanguage language, ShallowEntity entity) {
		return TRAILING_LOOP_CONDITION_LANGUAGES.contains(language) && "do".equals(entity.getSubtype())
				&& TokenStreamUtils.containsAny(entity.ownEndTokens(), ETokenType.WHILE);
	}

	/** Adds the 1-based lines spanned by the given tokens, ignoring synthetic tokens. */
	private static void addLines(List<IToken> tokens, Set<Integer> lines) {
		for (IToken token : tokens) {
			if (token.getType().isSynthetic()) {
				continue;
			}
			int firstLine = token.getLineNumber() + 1;
			int lastLine = firstLine + (int) token.getText().chars().filter(character -> character == '\n').count();
			for (int line = firstLine; line <= lastLine; line++) {
				lines.add(line);
			}
		}
	}
}
