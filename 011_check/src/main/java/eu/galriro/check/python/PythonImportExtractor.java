package eu.galriro.check.python;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Utility class to extract imports from a Python code base, both regular and
 * from-imports. For more details on the pattern matching used in this class,
 * see the specifications of {@link TokenPattern}.
 * <p>
 * See https://docs.python.org/3/reference/simple_stmts.html#import for details
 * on the Python import statement.
 */
public class PythonImportExtractor {

	/** Xpath to get all import {@link ShallowEntity}s */
	private static final String IMPORT_ENTITY_XPATH = "//META[subtype('import') | subtype('from')]";

	/**
	 * Pattern to match regular import statements, i.e. those of the form <code>import package.module1 as pack1, package2.module [as module2]</code>.
	 * It matches import statements of the form
	 * <code>
	 *     import package1.module1 as packageModule1, module2, package other.module2;
	 * </code>.
	 */
	private static final TokenPattern IMPORT_PATTERN = new TokenPattern()
			.sequence(ETokenType.IMPORT)
			.repeatedAtLeastOnce(new TokenPattern()
					.sequence(
							ETokenType.IDENTIFIER,
							new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
					.group(1)
					.optional(new TokenPattern().sequence(ETokenType.AS, ETokenType.IDENTIFIER))
					.optional(ETokenType.COMMA));

	/**
	 * Pattern to match from-imports, i.e. those of the form <code>from package.module1 import member1, member2 as other, member3</code>.
	 * It matches import statements of the form
	 * <code>
	 *     from package1.module1 import packageModule1, module2, package other.module2;
	 * </code>.
	 */
	private static final TokenPattern FROM_IMPORT_PATTERN = new TokenPattern()
			.sequence(ETokenType.FROM)
			.sequence(
					ETokenType.IDENTIFIER,
					new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
			.group(0)
			.sequence(IMPORT_PATTERN);

	/**
	 * Computes a {@link ListMap} for the imports in an analysis unit, with the
	 * key being the qualified name of the import in string form and the value
	 * being the {@link ShallowEntity} which contains the import statement
	 */
	public static ListMap<String, ShallowEntity> extractImports(ShallowEntity rootEntity)
			throws CheckException {

		// A ListMap keeps every entity per name, so the same module imported twice yields two
		// entries under one key.
		ListMap<String, ShallowEntity> imports = new ListMap<>();

		for (ShallowEntity importEntity : CheckImplementationBase.select(rootEntity, IMPORT_ENTITY_XPATH)) {
			extractFromImportEntity(importEntity, imports);
		}
		return imports;
	}

	/**
	 * Finds all regular imports and from-imports in the given (shallow) entity.
	 * Adds them to the imports list map in the form (fullyQualifiedImport,
	 * importEntity). Consider an example from-import <code>from datetime.timedelta import
	 * timedelta as delta, datetime</code>, in this case two entries will be added
	 * to the imports list map:
	 * <ul>
	 * <li>("datetime.timedelta.timedelta", importEntity) and</li>
	 * <li>("datetime.timedelta.datetime", importEntity)</li>
	 * </ul>
	 */
	private static void extractFromImportEntity(ShallowEntity importEntity,
			ListMap<String, ShallowEntity> imports) {
		List<IToken> importTokens = importEntity.ownStartTokens();

		// The plain import pattern is tried first and returns on a match. From-imports start with
		// FROM, so they never match it.
		TokenPatternMatch importMatches = IMPORT_PATTERN.matchAtStartOf(importTokens);
		if (importMatches != null) {
			// Group 1 holds only the dotted module path, without any "as" alias, so aliases never
			// appear as keys.
			for (MatchGroupElement member : importMatches.getMatchGroup(1 /* member group */)) {
				imports.add(member.concatTokenTexts(), importEntity);
			}
			return;
		}

		TokenPatternMatch fromImportMatches = FROM_IMPORT_PATTERN.matchAtStartOf(importTokens);
		if (fromImportMatches != null) {
			// Group 0 is the dotted package after "from". It is joined with each member from the
			// nested import pattern's group 1. Example: "from a.b import c as d" yields "a.b.c".
			String packageName = fromImportMatches.getMatchGroup(0 /* package group */).get(0).concatTokenTexts();
			// A statement matching neither pattern, such as a relative "from . import x" or a
			// starred import, adds nothing.
			for (String member : fromImportMatches.groupTexts(1 /* member group */)) {
				imports.add(packageName + "." + member, importEntity);
			}
		}
	}

}
