package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

@Check(id = "cqse-call-system-function", languages = {
		ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CallSystemFunctionCheck extends CallStatementCheckBase {

	/** The name of this check. */
	private static final String CHECK_NAME = "Suspicious usage of CALL system function";

	// Any second token not listed here is taken as the system function name of CALL 'cfunc', which
	// is the only form this check handles.
	private static final EnumSet<ETokenType> OTHER_CALL_TOKEN_TYPES = EnumSet.of(ETokenType.BADI, ETokenType.CUSTOMER_FUNCTION, ETokenType.DATABASE, ETokenType.DIALOG,
			ETokenType.FUNCTION, ETokenType.METHOD, ETokenType.SCREEN, ETokenType.SELECTION_SCREEN, ETokenType.SUBSCREEN, ETokenType.TRANSACTION, ETokenType.TRANSFORMATION);

	/** Option to configure the system function names */
	@CheckOption(name = CHECK_NAME
			+ " - System function names", description = "Comma separated list of system function names. Depending on the blacklist/whitelist flag, this specifies the unwanted or allowed functions.")
	private Set<String> functionNames = new HashSet<String>(CollectionUtils.asHashSet("SYSTEM", "ThWpInfo"));

	/** Option to decide if the system functions specifies a blacklist or a whitelist */
	@CheckOption(name = CHECK_NAME
			+ " - Use as Whitelist", description = "If enabled, function names specify allowed functions, all other usages of 'CALL cfunc' are detected.")
	private boolean isWhitelist = false;

	/** Option to configure the allowed OS commands for 'CALL <SYSTEM> COMMAND' */
	@CheckOption(name = CHECK_NAME
			+ " - Allowed commands in CALL 'SYSTEM'", description = "Comma separated list (regular expressions) for operating system commands which are allowed in CALL 'SYSTEM'. If system function 'SYSTEM' is whitelisted, this option has no effect.")
	private Set<String> osCommandWhitelist = Collections.emptySet();

	@Override
	protected boolean isTargetedCallStatement(ETokenType typeOfsecondToken) {
		return !OTHER_CALL_TOKEN_TYPES.contains(typeOfsecondToken);
	}

	@Override
	protected void processCallStatement() throws CheckException {
		// The second token is the function literal; a non-literal gives null and is reported as a
		// dynamic call.
		String calledFunction = CheckUtils.getUnquotedTextForCharacterLiteral(getCallStatmentTokens().get(1));

		if (calledFunction == null) {
			buildFinding("Usage of `CALL cfunc` (dynamic call)", buildLocation().forEntity(getCallStatement())).createAndStore();
			return;
		}

		// A listed name is reported only in blacklist mode and an unlisted one only in whitelist
		// mode; when membership equals the mode flag there is nothing to report.
		if (functionNames.contains(calledFunction) == isWhitelist) {
			return;
		}

		// Even a reported SYSTEM call is accepted when its command matches an allowed pattern.
		if (calledFunction.equals("SYSTEM") && isWhitlistedOsCommand()) {
			return;
		}

		buildFinding("Usage of `CALL '" + calledFunction + "'`", buildLocation().forEntity(getCallStatement())).createAndStore();
	}

	/**
	 * Checks if the 'COMMAND' of 'CALL SYSTEM COMMAND' is on the "allowed" {@link #osCommandWhitelist osCommandWhitelist}. If no
	 * {@link #osCommandWhitelist osCommandWhitelist} options are set, {@code false} is returned. If the command is not found in the call statement, also
	 * {@code false} is returned.
	 * 
	 * @return True, if a command is in the call allowed in the configured option {@link #osCommandWhitelist osCommandWhitelist}
	 */
	private boolean isWhitlistedOsCommand() {
		if (CollectionUtils.isNullOrEmpty(osCommandWhitelist)) {
			return false;
		}
		String command = findCommand(getCallStatmentTokens());
		if (command == null) {
			return false;
		}
		// Each pattern must match the whole command, as String.matches requires.
		return osCommandWhitelist.stream().anyMatch(s -> command.matches(s));
	}

	/**
	 * Finds the 'COMMAND' given via {@code ID 'COMMAND' FIELD <command>} and returns it ready to be matched against the osCommandWhitelist. If the command
	 * is not a character literal or not found, {@code null} is returned.
	 * 
	 * e.g.
	 * 
	 * <pre>
	 * {@code
	 *          CALL 'SYSTEM' ID 'COMMAND' FIELD 'command'
	 * }
	 * </pre>
	 * 
	 * @param tokens
	 *            tokens of the 'CALL SYSTEM' statement from {@code getCallStatmentTokens()}
	 * @return The command (without Quotes '') to be parsed
	 */
	private static String findCommand(UnmodifiableList<IToken> tokens) {

		// The bound leaves room for the three tokens after ID, so i + 3 stays in range; a command
		// that is not a literal gives null.
		for (int i = 0; i < tokens.size() - 3; i++) {
			// The literal 'COMMAND' is compared with its quotes and exact case.
			if (tokens.get(i).getType() == ETokenType.ID && tokens.get(i + 1).getText().equals("'COMMAND'") && tokens.get(i + 2).getType() == ETokenType.FIELD) {
				return CheckUtils.getUnquotedTextForCharacterLiteral(tokens.get(i + 3));
			}
		}
		return null;
	}
}
