package eu.galriro.check.simulink;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides checks for names of simulink/matlab elements
 */
public class SimulinkNameChecker {

	/** MATLAB keywords which are reserved */
	private static final Set<String> RESERVED_MATLAB_KEYWORDS = CollectionUtils.asHashSet(
			"break", "case", "catch", "classdef", "continue", "else", "elseif", "end", "for", "function",
			"global", "if", "otherwise", "parfor", "persistent", "return", "spmd", "switch", "try", "while"
	);

	/** C keywords which are reserved */
	private static final Set<String> RESERVED_C_KEYWORDS = CollectionUtils.asHashSet(
			"auto", "double", "int", "struct", "break", "else", "long", "switch", "case", "enum", "register",
			"typedef", "char", "extern", "return", "union", "const", "float", "short", "unsigned", "continue", "for",
			"signed", "void", "default", "goto", "sizeof", "volatile", "do", "if", "static", "while"
	);

	/** C++ keywords which are reserved */
	private static final Set<String> RESERVED_CPP_KEYWORDS = CollectionUtils.asHashSet(
			"catch", "friend", "protected", "try", "class", "inline", "public", "typeid", "const_cast", "mutable",
			"reinterpret_cast", "typename", "delete", "namespace", "static_cast", "using", "dynamic_cast", "new",
			"template", "virtual", "explicit", "operator", "this", "wchar_t", "export", "private", "throw"
	);

	/** Keywords used during the simulink code generation */
	private static final Set<String> RESERVED_CODE_GENERATION_KEYWORDS = CollectionUtils.asHashSet(
			"abs", "int8_t", "rtinf", "asm", "int16_t", "rtminusinf", "bool", "int32_t", "rtnan",
			"boolean_t", "int64_t", "max_uint64_t", "seedfilebuffer", "byte_t", "integer_code", "seedfilebufferlen",
			"char_t", "link_data_buffer_size", "single", "cint8_t", "link_data_stream", "tid01eq", "cint16_t",
			"localb", "min_int64_t", "time_t", "cint32_t", "localc", "model", "true", "creal_t", "localdwork", "mt",
			"uint_t", "creal32_t", "localp", "ncstates", "uint8_t", "creal64_t", "localx", "null", "uint16_t",
			"cuint8_t", "localxdis", "numst", "uint32_t", "cuint16_t", "localxdot", "pointer_t", "uint64_t",
			"cuint32_t", "localzce", "profiling_enabled", "unused_parameter", "ert", "localzcsv",
			"profiling_num_samples", "use_rtmodel", "false", "matrix", "real_t", "vcast_flush_data", "fortran",
			"real32_t", "vector", "havestdio", "real64_t", "id_t", "rt", "int_t", "max_int64_t", "rt_malloc"
	);

	/**
	 * Must be declared before MATLAB_FUNCTION_NAMES, because the static initializer for that set
	 * logs through this logger on failure.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** All known MATLAB function names, in lower case */
	public static final Set<String> MATLAB_FUNCTION_NAMES = getKnownMatlabFunctionNames();

	/** Path to the file containing all MATLAB function names (line separated) */
	private static final String FILE_CONTAINING_MATLAB_FUNCTION_NAMES = "/eu/galriro/check/simulink/matlab/matlab-functions.txt";

	/**
	 * Kept as a Character, so uses convert it to a String for startsWith and endsWith.
	 */
	private static final Character UNDERSCORE = '_';
	private static final String CONSECUTIVE_UNDERSCORES = "__";

	/**
	 * Returns which type of reserved name this is. Might be {@link ESimulinkReservedNameType#NON_RESERVED_NAME}
	 */
	public static ESimulinkReservedNameType getNameType(String name) {
		// Lookup order decides the type: a name in several sets gets the first matching one,
		// keyword sets before function names. Lookups are case sensitive, and the function name
		// set is stored in lower case.
		if (RESERVED_MATLAB_KEYWORDS.contains(name)) {
			return ESimulinkReservedNameType.RESERVED_MATLAB_KEYWORD;
		}
		if (RESERVED_C_KEYWORDS.contains(name)) {
			return ESimulinkReservedNameType.RESERVED_C_KEYWORD;
		}
		if (RESERVED_CPP_KEYWORDS.contains(name)) {
			return ESimulinkReservedNameType.RESERVED_CPP_KEYWORD;
		}
		if (RESERVED_CODE_GENERATION_KEYWORDS.contains(name)) {
			return ESimulinkReservedNameType.RESERVED_CODE_GENERATION_KEYWORD;
		}
		if (MATLAB_FUNCTION_NAMES.contains(name)) {
			return ESimulinkReservedNameType.RESERVED_MATLAB_FUNCTION_NAME;
		}
		// Names not found in any set are reported as non reserved.
		return ESimulinkReservedNameType.NON_RESERVED_NAME;
	}

	/**
	 * Whether the given name is a reserved keyword in MATLAB or in the generated
	 * code
	 */
	private static boolean isReservedKeyword(String name) {
		ESimulinkReservedNameType reservedNameType = getNameType(name);

		// C, C++ and code generation keywords all count as reserved, though they are reported
		// under NAME_IS_RESERVED_MATLAB_KEYWORD.
		return reservedNameType == ESimulinkReservedNameType.RESERVED_MATLAB_KEYWORD
				|| reservedNameType == ESimulinkReservedNameType.RESERVED_C_KEYWORD
				|| reservedNameType == ESimulinkReservedNameType.RESERVED_CPP_KEYWORD
				|| reservedNameType == ESimulinkReservedNameType.RESERVED_CODE_GENERATION_KEYWORD;
	}

	/** Whether the given name is a MATLAB function name */
	private static boolean isMatlabFunctionName(String name) {
		ESimulinkReservedNameType reservedNameType = getNameType(name);
		// A name that is also a keyword gets a keyword type first, so it is never reported as a
		// function name too.
		return reservedNameType == ESimulinkReservedNameType.RESERVED_MATLAB_FUNCTION_NAME;
	}

	/** Reads all {@link #MATLAB_FUNCTION_NAMES} from a file */
	private static HashSet<String> getKnownMatlabFunctionNames() {

		// Stays empty when reading fails, so a read error leaves the function name set empty
		// instead of failing class loading.
		List<String> knownMatlabFunctions = CollectionUtils.emptyList();

		Class<?> checkClass = SimulinkNameChecker.class;
		try (InputStream inputStream = checkClass.getResourceAsStream(FILE_CONTAINING_MATLAB_FUNCTION_NAMES)) {
			// A missing resource is only logged, so the function name check silently matches
			// nothing.
			if (inputStream == null) {
				LOGGER.error("Could not read file " + FILE_CONTAINING_MATLAB_FUNCTION_NAMES
						+ " to retrieve MATLAB function names. " + checkClass.getSimpleName()
						+ " won't use them during evaluation");
				return new HashSet<>();
			}
			// Contents are lowercased, so only lower case element names can match a function name.
			String knownMatlabFunctionAsString = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8)
					.toLowerCase();
			knownMatlabFunctions = StringUtils.splitLinesAsList(knownMatlabFunctionAsString);
		} catch (IOException e) {
			LOGGER.error("Could not read file " + FILE_CONTAINING_MATLAB_FUNCTION_NAMES
					+ " to retrieve MATLAB function names. " + checkClass.getSimpleName()
					+ " won't use them during evaluation", e);
		}
		// Returns a mutable HashSet exposed through a public constant, so callers can change the
		// shared contents.
		return new HashSet<>(knownMatlabFunctions);
	}

	/**
	 * Creates a {@link Set} of type {@link ESimulinkNameCheckType} to be passed
	 * to {@link #checkName(String, Set, String)}
	 */
	public static Set<ESimulinkNameCheckType> createTypesToCheckSetFromConfigurations(
			boolean disallowNonAlphanumericCharacters, boolean disallowStartWithNumbers,
			boolean disallowConsecutiveUnderscores, boolean disallowStartWithUnderscore, boolean disallowEndWithUnderscore,
			boolean disallowReservedMatlabKeyword, boolean disallowMatlabFunctionName) {
		// Each enabled flag adds its type; with all flags false the set is empty and checkName
		// reports nothing.
		Set<ESimulinkNameCheckType> typesToCheck = new HashSet<ESimulinkNameCheckType>();
		if (disallowReservedMatlabKeyword) {
			typesToCheck.add(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD);
		}
		if (disallowMatlabFunctionName) {
			typesToCheck.add(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME);
		}
		if (disallowNonAlphanumericCharacters) {
			typesToCheck.add(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE);
		}
		if (disallowStartWithNumbers) {
			typesToCheck.add(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER);
		}
		if (disallowConsecutiveUnderscores) {
			typesToCheck.add(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE);
		}
		if (disallowStartWithUnderscore) {
			typesToCheck.add(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE);
		}
		if (disallowEndWithUnderscore) {
			typesToCheck.add(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE);
		}

		return typesToCheck;
	}

	/**
	 * Checks the given name for naming violations. Names that are null, empty or
	 * contained in the whitelist pass all checks.
	 * 
	 * @param name                  - model element name
	 * @param nameCheckTypesToCheck - {@link ESimulinkNameCheckType}s which shall be checked
	 * @param whitelist             - names which are not checked
	 * @return - the name check types which fail for the given name
	 *
	 */
	public static List<ESimulinkNameCheckType> checkName(String name, Set<ESimulinkNameCheckType> nameCheckTypesToCheck,
			String whitelist) {
		List<ESimulinkNameCheckType> failedCheckTypes = new ArrayList<>();
		// element name is either null or empty or whitelisted
		if (name == null || name.isEmpty() || whitelist.contains(name)) {
			return failedCheckTypes;
		}

		// Underscores are always allowed here, so "a_b" passes this rule, while "a-b" or "ä"
		// fails.
		if (!isAlphanumeric(name, true)) {
			failedCheckTypes.add(ESimulinkNameCheckType.ALPHANUMERIC_CHARACTER_USAGE);
		}
		// Safe to index the first character because empty names have already returned.
		if (nameStartsWithDigit(name)) {
			failedCheckTypes.add(ESimulinkNameCheckType.NAME_STARTS_WITH_NUMBER);
		}
		// All rules are evaluated first and filtered at the end; for example "_a__" fails three
		// underscore rules.
		if (name.contains(CONSECUTIVE_UNDERSCORES)) {
			failedCheckTypes.add(ESimulinkNameCheckType.CONSECUTIVE_UNDERSCORES_USAGE);
		}
		if (name.startsWith(UNDERSCORE.toString())) {
			failedCheckTypes.add(ESimulinkNameCheckType.NAME_STARTS_WITH_UNDERSCORE);
		}
		if (name.endsWith(UNDERSCORE.toString())) {
			failedCheckTypes.add(ESimulinkNameCheckType.NAME_ENDS_WITH_UNDERSCORE);
		}

		if (isReservedKeyword(name)) {
			failedCheckTypes.add(ESimulinkNameCheckType.NAME_IS_RESERVED_MATLAB_KEYWORD);
		}

		if (isMatlabFunctionName(name)) {
			failedCheckTypes.add(ESimulinkNameCheckType.NAME_IS_MATLAB_FUNCTION_NAME);
		}
			
		// Only the configured types survive, and their order follows the evaluation order above.
		return failedCheckTypes.stream().filter(nameCheckTypesToCheck::contains).collect(Collectors.toList());
	}

	/**
	 * Whether the name starts with a digit or not. The length of name must be &gt;0.
	 */
	private static boolean nameStartsWithDigit(String name) {
		// Character.isDigit also accepts non ASCII digits.
		return Character.isDigit(name.charAt(0));
	}

	/**
	 * Whether the name contains only alphanumeric characters or not
	 * 
	 * @param allowUnderscores whether to allow underscores
	 */
	private static boolean isAlphanumeric(String name, boolean allowUnderscores) {
		if (allowUnderscores) {
			// The plus quantifier requires at least one character, so an empty string would fail.
			return name.matches("[A-Za-z_0-9]+");
		}
		return name.matches("[A-Za-z0-9]+");
	}

}
