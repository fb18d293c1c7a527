package eu.galriro.check.cs;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This check finds static readonly fields that could be const fields.
 */
@Check(id = "cqse-use-literals-where-appropriate", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UseLiteralsWhereAppropriate extends CheckImplementationBase {

	/** Set of CS access modifier */
	private static final EnumSet<ETokenType> CS_ACCESS_MODIFIERS = EnumSet.of(PUBLIC, PROTECTED, INTERNAL, PRIVATE);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);

		for (ShallowEntity attribute : attributes) {
			// Other attribute subtypes, such as properties or events, are not considered.
			if (!attribute.getSubtype().equals("attribute")) {
				continue;
			}

			if(!TokenStreamUtils.containsAll(attribute.ownStartTokens(), STATIC, READONLY)) {
				continue;
			}

			processEntity(attribute);
		}

	}

	/**
	 * Processes a single entity. It is flagged if it has private,
	 * internal or no access modifier, and is assigned a single
	 * literal.
	 */
	private void processEntity(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		int eqIndex = TokenStreamUtils.firstTokenMatching(tokens, EQ);
		// -1 is returned when no "=" is found, that is, when the field has no initializer.
		if (eqIndex == -1) {	// field without initializer
			return;
		}

		// The sublist ends one before the "=", leaving out the field name. For "private static
		// readonly int X = 5;" it covers "private static readonly int".
		if (!isInternalMember(tokens.subList(0, eqIndex - 1))) {
			return;
		}

		// the remaining tokens after the equals should consist of a constant and a semicolon
		if (eqIndex + 2 >= tokens.size()) {
			return;
		}

		IToken nextToken = tokens.get(eqIndex + 1);
		ETokenType nextTokenType = nextToken.getType();
		if (nextTokenType.getTokenClass() != ETokenClass.LITERAL) {
			return;
		}

		// A literal starting with "$" is an interpolated string and can't be const.
		if (nextToken.getText().charAt(0) == '$') {
			return; // interpolated string -> not a constant
		}

		IToken nextNextToken = tokens.get(eqIndex + 2);
		// Only a single literal directly followed by ";" counts, so "= 1 + 2;" is not reported.
		if (nextNextToken.getType() == SEMICOLON) {
			buildFinding("Field `" + entity.getName() + "` can be constant",
					buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}

	/**
	 * Returns true if the access modifiers declared are in the set {<code>internal, private, none</code>}.
	 */
	private static boolean isInternalMember(List<IToken> tokens) {
		// No access modifier means private by default in C#.
		if (!TokenStreamUtils.containsAny(tokens, CS_ACCESS_MODIFIERS)) {
			return true;
		}
		if (TokenStreamUtils.contains(tokens, PRIVATE)) {
			return true;
		}
		// "protected internal" is visible outside the assembly and is not counted as internal.
		return TokenStreamUtils.contains(tokens, INTERNAL)
				&& !TokenStreamUtils.contains(tokens, PROTECTED);
	}

}
