package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The information about a call of a function module ("CALL FUNCTION 'NAME' EXPORTING ...
 * EXCEPTIONS ..."): the function name, the actual parameters of the EXPORTING section and the
 * return codes assigned to the exceptions.
 */
public class FunctionCallInfo {

	/** The name used for all exceptions not listed explicitly. */
	private static final String OTHERS = "others";

	/** The function name as written (without quotes). */
	private final String functionName;

	/** The EXPORTING parameters: lower-case formal name to the tokens of the actual parameter. */
	private final Map<String, List<IToken>> exportingParameters;

	/** The EXCEPTIONS section: lower-case exception name to the tokens of the assigned value. */
	private final Map<String, List<IToken>> exceptions;

	/** Constructor. */
	/* package */ FunctionCallInfo(String functionName, Map<String, List<IToken>> exportingParameters,
			Map<String, List<IToken>> exceptions) {
		this.functionName = functionName;
		this.exportingParameters = exportingParameters;
		this.exceptions = exceptions;
	}

	/** Returns the name of the called function module as written (without quotes). */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * Returns the (first) token of the actual parameter passed to the given EXPORTING parameter
	 * (compared ignoring case), or an empty optional if the parameter is not passed.
	 */
	public Optional<IToken> getPassedExportingToken(String parameterName) {
		List<IToken> actual = exportingParameters.get(parameterName.toLowerCase(Locale.ROOT));
		if (actual == null || actual.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(actual.getFirst());
	}

	/**
	 * Returns whether the EXCEPTIONS section assigns a return code other than 0 to the given
	 * exception, either explicitly or through OTHERS, so that raising it sets SY-SUBRC.
	 */
	public boolean isSettingErrorCodeForException(String exceptionName) {
		List<IToken> value = exceptions.get(exceptionName.toLowerCase(Locale.ROOT));
		if (value == null) {
			value = exceptions.get(OTHERS);
		}
		return value != null && !value.isEmpty() && !value.getFirst().getText().equals("0");
	}
}
