package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.cpp.BinarySizeCheckUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * This check identifies all source code entities whose data type length exceeds the default machine size.
 */
@Check(id = "cqse-machine-size-compliance",
		languages = { ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MachineSizeComplianceCheck extends CheckImplementationBase {

	@CheckOption(name = "Compliant size in bits", description = "The default machine size in bits. Any data type larger than this size will trigger a finding")
	private int defaultSize = 32;

	private static final String MESSAGE = "Using %s on %d-bit machine";
	private static final Set<ETokenType> DATA_TYPE_PREFIX_TOKENS = EnumSet.of(ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.LONG, ETokenType.SHORT);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		processTokens(tokens);
	}

	/** Check for each type that occurs in the token stream if it violates the default machine size. If so create a finding with a helpful message. */
	private void processTokens(List<IToken> tokens) {
		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			if (DATA_TYPE_PREFIX_TOKENS.contains(tokens.get(tokenIndex).getType())) {
				// Tries the longest prefix combination first, up to four tokens, so a type such as
				// "unsigned long long int" is matched before its shorter prefixes.
				for (int tokenLength = 4; tokenLength >= 1; tokenLength--) {
					if (tokenIndex + tokenLength <= tokens.size()) {
						List<IToken> possibleTypeTokens = tokens.subList(tokenIndex, tokenIndex + tokenLength);
						String possibleType = TokenStreamTextUtils.concatTokenTexts(possibleTypeTokens, " ");
						if (BinarySizeCheckUtils.isSupportedType(possibleType)) {
							checkTypeForFinding(possibleType, tokens.get(tokenIndex));
							// Skips the tokens consumed by the matched type so its parts are not
							// checked again; the loop increment adds the final step.
							tokenIndex = tokenIndex + tokenLength - 1;
							break;
						}
					}
				}
			} else {
				// Tokens that are not prefixes are checked on their own text, as with int or char.
				checkTypeForFinding(tokens.get(tokenIndex).getText(), tokens.get(tokenIndex));
			}
		}
	}

	/** Check if the given type violates the default machine size. If so create a finding. */
	private void checkTypeForFinding(String type, IToken token) {
		if (!BinarySizeCheckUtils.isSupportedType(type)) {
			return;
		}
		if (type.contains("*")) { // Pointers are ignored
			return;
		}
		/** default word size in bytes*/
		int architectureWordSizeInBytes = defaultSize / 8;

		/** size of the occurring type in bytes */
		Optional<Integer> optionalEntityTypeSize = BinarySizeCheckUtils.determineSizeOfType(type, architectureWordSizeInBytes);
		/** if the size of the type cannot be determined, it will be ignored. */
		if (optionalEntityTypeSize.isEmpty()) {
			return;
		}
		// The size is compared in bits. Example: an 8-byte type gives 64, which exceeds the
		// default 32.
		int entitySize = optionalEntityTypeSize.get() * 8;
		if (entitySize > defaultSize) {
			buildFinding(MESSAGE.formatted(type, defaultSize), buildLocation().forToken(token)).createAndStore();
		}
	}
}
