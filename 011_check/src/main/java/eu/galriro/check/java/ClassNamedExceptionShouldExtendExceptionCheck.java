/*
 * Looks at every type entity of subtype `class` in Java or C# whose name ends in "exception",
 * ignoring case. It reports the class when its declaration head has no extends clause naming a
 * parent that fits `PARENT_CLASS_EXCEPTION_PATTERN`. One pattern handles both languages by trying
 * the Java and C# extends syntax as alternatives.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Ensure that classes named `*Exception` extend `Exception` or
 * a subclass.
 */
@Check(id = "cqse-class-named-exception-should-extend-exception",
		languages = { ELanguage.JAVA, ELanguage.CS },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ClassNamedExceptionShouldExtendExceptionCheck extends CheckImplementationBase {

	/** Pattern to find a class signature that extends a class ending on `Exception` or starting with `Throwable`. */
	private static final TokenPattern PARENT_CLASS_EXCEPTION_PATTERN = new TokenPattern()
			.alternative(
					LanguageFeatureParser.JAVA.classExtendsPattern(),
					LanguageFeatureParser.CS.classExtendsPattern()
			)
			.regex("\\w*([eE]xception)|Throwable\\w*");

	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {

			// Interfaces, enums and records are skipped, since only the exact subtype `class` is
			// processed.
			if ("class".equals(type.getSubtype())) {
				processEntity(type);
			}
		}

	}

	/** Process the given entity. */
	private void processEntity(ShallowEntity typeEntity) {
		// Unnamed classes are skipped; the name test ignores case, so `FooException` and
		// `FOOEXCEPTION` are both checked.
		if (typeEntity.getName() == null || !StringUtils.endsWithIgnoreCase(typeEntity.getName(), "exception")) {
			return;
		}

		UnmodifiableList<IToken> classDefinitionTokens = typeEntity.ownStartTokens();
		// A null match means the head has no extends clause, or the parent name fits neither
		// alternative of the regex. For example `class FooException extends Object` produces a
		// finding, while `class FooException extends IOException` does not.
		TokenPatternMatch match = PARENT_CLASS_EXCEPTION_PATTERN.findFirstMatch(classDefinitionTokens);

		if (match == null) {
			// The finding sits on the first identifier token of the declaration head rather than
			// on the whole class body.
			IToken findingLocation = classDefinitionTokens
					.get(TokenStreamUtils.firstTokenMatching(classDefinitionTokens, ETokenType.IDENTIFIER));
			buildFinding("`" + typeEntity.getName() + "` should inherit from `Exception` or subclass",
					buildLocation().forToken(findingLocation)).createAndStore();
		}
	}
}
