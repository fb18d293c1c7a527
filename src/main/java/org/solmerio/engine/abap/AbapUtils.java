package org.solmerio.engine.abap;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for ABAP repository objects, their names and the files they are exported to
 * (see {@link ParsedAbapElementPath} for the path layouts).
 */
public class AbapUtils {

	/** The encoding of the exported ABAP sources and of the files written next to them. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/**
	 * The name of the encoding of the entry names in export zips of the ABAP system: the zip default
	 * code page, used for entries that do not carry the UTF-8 flag.
	 */
	public static final String ABAP_ZIP_ENCODING = "IBM437";

	/** Ant patterns matching the exported ABAP source files in a directory tree. */
	public static final String[] ABAP_SOURCE_FILES_PATTERNS = { "**.abap", "**.abap_ddic", "**.abap_cds",
			"**.abap_ddlx" };

	/**
	 * Names of generated BW programs as used in INCLUDE statements, which start with a numerical
	 * prefix of varying length.
	 */
	public static final Pattern GENERATED_BW_PROGRAM_NAME = Pattern.compile("[0-9]+[A-Z0-9_]*");

	/** The first directory of the readable paths of generated BW programs. */
	private static final String BW_OBJECTS_DIRECTORY = "BW Objects/";

	/** The ABAP representation of boolean true. */
	private static final char ABAP_TRUE = 'X';

	/** The ABAP representation of boolean false. */
	private static final char ABAP_FALSE = ' ';

	/**
	 * The suffix of the private section include of a class, whose name is the class name padded
	 * with '=' followed by the suffix, e.g. "ZCL_A=========================CPRI".
	 */
	private static final String PRIVATE_SECTION_INCLUDE_SUFFIX = "CPRI";

	/** The suffix of the protected section include of a class. */
	private static final String PROTECTED_SECTION_INCLUDE_SUFFIX = "CPRO";

	/** The length to which class names are padded with '=' in the names of their programs. */
	private static final int CLASS_PROGRAM_NAME_PADDING = 30;

	/** The format of dates in the ABAP system (DATS). */
	private static final String ABAP_DATE_FORMAT = "yyyyMMdd";

	/** The format of times in the ABAP system (TIMS). */
	private static final String ABAP_TIME_FORMAT = "HHmmss";

	private AbapUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Normalizes an ABAP identifier to the form used in file names and paths: trimmed, upper case
	 * and with the namespace slashes written as '!', e.g. "/abc/cl_x " becomes "!ABC!CL_X".
	 */
	public static String formatAbapIdentifier(String identifier) {
		return identifier.trim().toUpperCase().replace('/', '!');
	}

	/**
	 * Returns the name of the element stored at the given path, which may be in exporter or abapGit
	 * format.
	 *
	 * @throws IllegalArgumentException
	 *             if the path is no ABAP element path.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String path) {
		return UniqueAbapElementName.of(path);
	}

	/** Returns whether the given file is the exported source of an ABAP repository object. */
	public static boolean isAbapRepositoryObjectFile(String path) {
		for (String pattern : ABAP_SOURCE_FILES_PATTERNS) {
			if (path.endsWith(StringUtils.stripPrefix(pattern, "**"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name of the object in which the element at the given uniform path is declared:
	 * the class or interface for parts of these, otherwise the element itself (e.g. the include of a
	 * function group).
	 */
	public static String buildObjectNameFromUniformPath(String uniformPath) throws SolmeRioException {
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);
		if (parsedPath.isClassOrInterface()) {
			return parsedPath.getClassName();
		}
		return parsedPath.getElementName().getObjectName();
	}

	/**
	 * Returns the name of the function group of the element at the given uniform path, or
	 * {@code null} if the element belongs to no function group.
	 */
	public static @Nullable String buildFunctionGroupNameFromPath(String uniformPath) throws SolmeRioException {
		return new ParsedAbapElementPath(uniformPath).getFunctionGroup();
	}

	/** Returns the object type of the element at the given uniform path. */
	public static EAbapObjectType buildObjectTypeFromUniformPath(String uniformPath) throws SolmeRioException {
		return new ParsedAbapElementPath(uniformPath).getType();
	}

	/**
	 * Returns the name of the program under which the coverage analyzer (SCOV) reports the given
	 * element: the class or interface pool ("ZCL_A=====...CP", "ZIF_A=====...IP") for their parts,
	 * the main program "SAPL&lt;group&gt;" for parts of function groups, otherwise the element's
	 * name.
	 */
	public static String formatNameForSCOV(ParsedAbapElementPath path) {
		switch (path.getType()) {
		case CLAS:
			return padClassName(path.getClassName()) + "CP";
		case INTF:
			return padClassName(path.getClassName()) + "IP";
		case FUGR:
			String functionGroup = path.getFunctionGroup();
			int namespaceEnd = functionGroup.lastIndexOf('/') + 1;
			return functionGroup.substring(0, namespaceEnd) + "SAPL" + functionGroup.substring(namespaceEnd);
		default:
			return path.getElementName().getObjectName();
		}
	}

	/** Pads the class name with '=' as in the names of the class programs. */
	private static String padClassName(String className) {
		return className + "=".repeat(Math.max(0, CLASS_PROGRAM_NAME_PADDING - className.length()));
	}

	/** Returns whether the given entity (e.g. a method) is nested in a (local) class. */
	public static boolean hasClassParent(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE;
	}

	/** Returns whether the given uniform path is the readable path of a generated BW program. */
	public static boolean isBwTransformedPath(String uniformPath) {
		return uniformPath.startsWith(BW_OBJECTS_DIRECTORY);
	}

	/** Returns whether the given program name is the private section include of a class. */
	public static boolean isPrivateSectionInclude(String programName) {
		return programName.endsWith(PRIVATE_SECTION_INCLUDE_SUFFIX);
	}

	/** Returns whether the given program name is the protected section include of a class. */
	public static boolean isProtectedSectionInclude(String programName) {
		return programName.endsWith(PROTECTED_SECTION_INCLUDE_SUFFIX);
	}

	/** Converts an ABAP boolean ('X' for true, anything else for false). */
	public static boolean toBoolean(char abapBool) {
		return abapBool == ABAP_TRUE;
	}

	/** Converts a boolean to an ABAP boolean ('X' or ' '). */
	public static char toAbapBool(boolean value) {
		if (value) {
			return ABAP_TRUE;
		}
		return ABAP_FALSE;
	}

	/**
	 * Builds the date of the given ABAP date ("yyyyMMdd") and time ("HHmmss") in the given time
	 * zone of the ABAP system.
	 */
	public static Date buildUpdateDate(String date, String time, TimeZone timeZone) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(ABAP_DATE_FORMAT + ABAP_TIME_FORMAT);
		format.setTimeZone(timeZone);
		format.setLenient(false);
		return format.parse(date + time);
	}

	/**
	 * Converts a list of ant patterns (separated by commas or line breaks) to the list of the
	 * corresponding regular expressions, one a line, as passed to the ABAP system.
	 *
	 * @throws IllegalArgumentException
	 *             if a pattern cannot be converted.
	 */
	public static String convertAntPatternList(String antPatterns) {
		return Arrays.stream(antPatterns.split("[,\\r\\n]")).map(String::trim).filter(pattern -> !pattern.isEmpty())
				.map(pattern -> AntPatternUtils.convertPattern(pattern, false).pattern())
				.collect(Collectors.joining("\n"));
	}
}
