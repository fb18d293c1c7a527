/*
 * Reports MESSAGE statements whose message type is a quoted literal outside the allowed set.
 * execute lists every STATEMENT entity of subtype "message" in the filtered, preprocessed tree.
 * processEntity inspects two operands: the token right after TYPE and the token two places after
 * DISPLAY LIKE. Either one yields a finding on its keyword when it is a single-quoted literal not
 * in ALLOWED_TYPES. Operands that are not quoted, such as variables, are not judged.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

/**
 * This check verifies that all 'message' statements use a valid message type. The valid message types are 'I', 'W', 'E', 'A', 'X' and 'S'. 
 */
@Check(id = "cqse-invalid-message-type", languages = { ELanguage.ABAP })
public class InvalidMessageTypeCheck extends CheckImplementationBase {

	// The quotes are part of each entry because the raw token text is compared. 'E' passes, while
	// 'Q' or lowercase 'e' is reported.
	private static final Set<String> ALLOWED_TYPES = Set.of("'A'", "'E'", "'I'", "'S'", "'W'", "'X'");

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> entities = context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED);
		List<ShallowEntity> messages = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(entities,
				Set.of(EShallowEntityType.STATEMENT), Set.of("message"));

		for (ShallowEntity message : messages) {
			processEntity(message);
		}
	}

	private void processEntity(ShallowEntity message) {
		List<IToken> messageTokens = message.includedTokens();
		// message x into y
		// messages can contain one of each
		// by adding a static keyword we prevent entities like:
		// MESSAGE `type` random_message INTO y

		int typeTokenIndex = TokenStreamUtils.firstTokenMatching(messageTokens, ETokenType.TYPE);
		// In DISPLAY LIKE 'E', the type operand sits two tokens after DISPLAY, hence the +2 offset
		// below.
		int displayLikeTokenIndex = TokenStreamUtils.firstTokenOfTypeSequence(messageTokens, 0,
				new ETokenType[] { ETokenType.DISPLAY, ETokenType.LIKE });
		// The size test keeps get() in range. Example: MESSAGE 'x' TYPE 'Q'. finds TYPE at index 2
		// and 'Q' at index 3, which is quoted but not allowed, so a finding lands on TYPE.
		if (typeTokenIndex != -1 && messageTokens.size() > typeTokenIndex + 1
				&& surroundedBySingleQuotes(messageTokens.get(typeTokenIndex + 1).getText())
				&& !ALLOWED_TYPES.contains(messageTokens.get(typeTokenIndex + 1).getText())){
			createFinding(messageTokens.get(typeTokenIndex));
		}
		if (displayLikeTokenIndex != -1 && messageTokens.size() > displayLikeTokenIndex + 2
				&& surroundedBySingleQuotes(messageTokens.get(displayLikeTokenIndex + 2).getText()) 
				&& !ALLOWED_TYPES.contains(messageTokens.get(displayLikeTokenIndex + 2).getText())){
			createFinding(messageTokens.get(displayLikeTokenIndex));
		}

	}

	private void createFinding(IToken token) {
		buildFinding("Invalid message type",
				buildLocation().forToken(token)).createAndStore();
	}

	// Returns true only for text of at least two characters that starts and ends with a single
	// quote. The length test stops a lone ' from counting as quoted.
	private boolean surroundedBySingleQuotes(String text) {
		if (text.length() < 2) {
			return false;
		}
		return text.charAt(0) == text.charAt(text.length() - 1) && text.charAt(0) == '\'';
	}
}
