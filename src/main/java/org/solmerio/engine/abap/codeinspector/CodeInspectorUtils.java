package org.solmerio.engine.abap.codeinspector;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for SAP Code Inspector (SCI) findings: the ABAP element a finding belongs to, its message and its
 * finding type id.
 */
public class CodeInspectorUtils {

	/**
	 * Name of an include of a class: the class name padded with '=' to 30 characters, followed by the include kind,
	 * e.g. "ZCL_A=========================CPRI" or "ZCL_A=========================CM001". Group "className" is the
	 * class name, group "kind" the include kind.
	 */
	public static final Pattern CLASS_INCLUDE_PATTERN = Pattern
			.compile("(?=.{30}C)(?<className>[^=]{1,30})=*(?<kind>C[A-Z0-9]{1,4})");

	/** Name of an include of an interface, built like the class includes (e.g. "ZIF_A====...IU"). */
	private static final Pattern INTERFACE_INCLUDE_PATTERN = Pattern
			.compile("(?=.{30}I)(?<className>[^=]{1,30})=*(?<kind>I[A-Z0-9]{1,4})");

	/**
	 * The kinds of class includes that the export writes to files of their own (test classes, local implementations,
	 * local definitions and macros); all other includes are part of the file of the class.
	 */
	private static final Set<String> SEPARATE_CLASS_INCLUDE_KINDS = Set.of("CCAU", "CCIMP", "CCDEF", "CCMAC");

	/** The SAP message placeholders "&1" ... "&4". */
	private static final Pattern NUMBERED_PLACEHOLDER_PATTERN = Pattern.compile("&([1-4])");

	private CodeInspectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the name of the ABAP element (exported file) a Code Inspector result belongs to, given the inspected
	 * object and the include (subobject) in which the finding lies:
	 * <ul>
	 * <li>classes and interfaces: the class or interface, except for the class includes that are exported apart
	 * (test classes, local definitions and implementations, macros), which are their own element;
	 * <li>function groups and programs: the include, or the object itself if no include is given;
	 * <li>all other objects: the object itself.
	 * </ul>
	 * Returns {@code null} if the result names no object or an object of unknown type.
	 */
	public static @Nullable UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(String objType,
			String objName, String sobjType, String sobjName) {
		if (StringUtils.isEmpty(objName)) {
			return null;
		}
		EAbapObjectType objectType = EAbapObjectType.getValue(StringUtils.isEmpty(objType) ? null : objType.trim());
		if (objectType == EAbapObjectType.UNKNOWN) {
			return null;
		}

		switch (objectType) {
		case CLAS:
			if (!StringUtils.isEmpty(sobjName)) {
				Matcher matcher = CLASS_INCLUDE_PATTERN.matcher(sobjName.trim());
				if (matcher.matches() && SEPARATE_CLASS_INCLUDE_KINDS.contains(matcher.group("kind"))) {
					return new UniqueAbapElementName(sobjName, EAbapObjectType.CLAS);
				}
			}
			return new UniqueAbapElementName(objName, EAbapObjectType.CLAS);
		case INTF:
			return new UniqueAbapElementName(objName, EAbapObjectType.INTF);
		case FUGR:
		case PROG:
			if (!StringUtils.isEmpty(sobjName) && !isClassOrInterfaceInclude(sobjName)) {
				return new UniqueAbapElementName(sobjName, objectType);
			}
			return new UniqueAbapElementName(objName, objectType);
		default:
			return new UniqueAbapElementName(objName, objectType);
		}
	}

	/** Returns whether the given include name is that of an include of a class or interface. */
	private static boolean isClassOrInterfaceInclude(String includeName) {
		String name = includeName.trim();
		return CLASS_INCLUDE_PATTERN.matcher(name).matches() || INTERFACE_INCLUDE_PATTERN.matcher(name).matches();
	}

	/**
	 * Builds the message of a finding from the message text by filling in the parameters: the numbered placeholders
	 * "&1" to "&4" take the parameter of that number, each remaining "&" the next parameter in order, and "&&" stands
	 * for "&". Missing parameters are filled in as empty text. A finding without text gets a message naming its test
	 * type and message code.
	 */
	public static String buildFindingsMessage(ECodeInspectorTestType testType, String code, String text,
			String param1, String param2, String param3, String param4) {
		if (StringUtils.isEmpty(text)) {
			return "Code Inspector message " + code + " of " + testType.name();
		}
		String[] params = { StringUtils.emptyIfNull(param1).trim(), StringUtils.emptyIfNull(param2).trim(),
				StringUtils.emptyIfNull(param3).trim(), StringUtils.emptyIfNull(param4).trim() };

		StringBuilder message = new StringBuilder();
		int nextParameter = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '&') {
				message.append(c);
				i++;
				continue;
			}
			if (i + 1 < text.length() && text.charAt(i + 1) == '&') {
				message.append('&');
				i += 2;
				continue;
			}
			Matcher numbered = NUMBERED_PLACEHOLDER_PATTERN.matcher(text).region(i, text.length());
			if (numbered.lookingAt()) {
				message.append(params[Integer.parseInt(numbered.group(1)) - 1]);
				i = numbered.end();
				continue;
			}
			if (nextParameter < params.length) {
				message.append(params[nextParameter]);
			}
			nextParameter++;
			i++;
		}
		return message.toString().trim();
	}

	/**
	 * Builds the finding type id of a finding: the test type (or, for tests of unknown type, the test name), the
	 * message code in brackets and the message type in parentheses, e.g. "EXTENDED_CHECK[0033](E)".
	 */
	public static String buildRuleId(ECodeInspectorTestType testType, String test, String code,
			ECodeInspectorMessageType messageType) {
		String testName = test;
		if (testType != ECodeInspectorTestType.UNKNOWN) {
			testName = testType.name();
		}
		return testName + "[" + code + "](" + messageType.name() + ")";
	}
}
