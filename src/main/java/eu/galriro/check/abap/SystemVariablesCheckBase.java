package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for ABAP checks on the use of system information: the fields of the SY (SYST)
 * structure ("sy-uname"), the static methods of the class CL_ABAP_CONTEXT_INFO
 * ("cl_abap_context_info=&gt;get_user_technical_name( )") and the methods of the XCO library's
 * system access ("xco_cp=&gt;sy-&gt;user( )"). Each use of a relevant field or method in the tokens
 * of the file is passed to the subclass.
 */
public abstract class SystemVariablesCheckBase extends CheckImplementationBase {

	/** Pattern matching the name of the ABAP context info class. */
	public static final Pattern ABAP_CONTEXT_INFO_CLASS_TEXT_PATTERN = Pattern.compile("(?i)cl_abap_context_info");

	/** Pattern matching the name of the XCO library class giving access to the system ("xco_cp=>sy"). */
	public static final Pattern ABAP_XCO_LIBRARY_CLASS_TEXT_PATTERN = Pattern.compile("(?i)xco_cp");

	/** Pattern matching a field of the system structure, with the field name as group 1. */
	private static final Pattern SYSTEM_VARIABLE_PATTERN = Pattern.compile("(?i)syst?-(\\w+)");

	/** Name of the XCO component giving access to the system. */
	private static final String XCO_SYSTEM_COMPONENT = "sy";

	/** Keywords starting a statement whose condition decides the control flow. */
	private static final Set<ETokenType> CONTROL_STATEMENT_KEYWORDS = EnumSet.of(ETokenType.IF, ETokenType.ELSEIF,
			ETokenType.CASE, ETokenType.WHEN, ETokenType.WHILE, ETokenType.CHECK);

	/** Text of the conditional operator ("COND #( WHEN ... )"), which is no keyword. */
	private static final String CONDITIONAL_OPERATOR = "cond";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(getCodeViewOption());
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			Matcher systemVariable = SYSTEM_VARIABLE_PATTERN.matcher(token.getText());
			if (systemVariable.matches()) {
				if (isRelevant(getSystemFieldsToCheck(), systemVariable.group(1))) {
					performSystemVariableCheck(tokens, i);
				}
			} else if (ABAP_CONTEXT_INFO_CLASS_TEXT_PATTERN.matcher(token.getText()).matches()) {
				if (hasType(tokens, i + 1, ETokenType.EQGT) && hasType(tokens, i + 2, ETokenType.IDENTIFIER)
						&& isRelevant(getAbapContextInfoMethodsToCheck(), tokens.get(i + 2).getText())) {
					performAbapContextInfoMethodCheck(tokens, i);
				}
			} else if (ABAP_XCO_LIBRARY_CLASS_TEXT_PATTERN.matcher(token.getText()).matches()
					&& hasType(tokens, i + 1, ETokenType.EQGT) && hasType(tokens, i + 3, ETokenType.ARROW)
					&& hasType(tokens, i + 4, ETokenType.IDENTIFIER)
					&& tokens.get(i + 2).getText().equalsIgnoreCase(XCO_SYSTEM_COMPONENT)) {
				performAbapXcoLibraryMethodCheck(tokens, i);
			}
		}
	}

	/** Returns whether the token at the index exists and has the given type. */
	private static boolean hasType(List<IToken> tokens, int index, ETokenType type) {
		return index < tokens.size() && tokens.get(index).getType() == type;
	}

	/** Returns whether the name is relevant: contained in the names (ignoring case), or the names are empty. */
	private static boolean isRelevant(Set<String> names, String name) {
		return names.isEmpty() || names.stream().anyMatch(name::equalsIgnoreCase);
	}

	/**
	 * Returns whether the token at the index is part of a condition deciding the control flow: it
	 * lies in an IF, ELSEIF, CASE, WHEN, WHILE or CHECK statement, or follows a COND or SWITCH
	 * operator in its statement.
	 */
	protected boolean isInControlStatement(List<IToken> tokens, int index) {
		int start = index;
		while (start > 0 && tokens.get(start - 1).getType() != ETokenType.DOT) {
			start--;
		}
		while (start < index && ETokenType.COMMENTS.contains(tokens.get(start).getType())) {
			start++;
		}
		if (CONTROL_STATEMENT_KEYWORDS.contains(tokens.get(start).getType())) {
			return true;
		}
		for (int i = start; i < index; i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.SWITCH
					|| token.getText().toLowerCase(Locale.ROOT).equals(CONDITIONAL_OPERATOR)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the names of the fields of the system structure to check; all if empty. */
	protected abstract Set<String> getSystemFieldsToCheck();

	/** Returns the names of the methods of CL_ABAP_CONTEXT_INFO to check; all if empty. */
	protected abstract Set<String> getAbapContextInfoMethodsToCheck();

	/** Checks the use of a relevant system field, whose token is at the index. */
	protected abstract void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException;

	/**
	 * Checks the call of a relevant method of CL_ABAP_CONTEXT_INFO, whose class token is at the
	 * index (followed by "=&gt;" and the method name).
	 */
	protected abstract void performAbapContextInfoMethodCheck(List<IToken> tokens, int index) throws CheckException;

	/**
	 * Checks the call of a method of the XCO system access, whose class token is at the index
	 * (followed by "=&gt;", "sy", "-&gt;" and the method name).
	 */
	protected abstract void performAbapXcoLibraryMethodCheck(List<IToken> tokens, int index) throws CheckException;
}
