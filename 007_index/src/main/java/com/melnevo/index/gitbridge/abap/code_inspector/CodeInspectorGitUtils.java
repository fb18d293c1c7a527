package com.melnevo.index.gitbridge.abap.code_inspector;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Utils for working code inspector results during git import.
 */
public abstract class CodeInspectorGitUtils {

	/** Suffix used for Code Inspector results files. */
	public static final String CODE_INSPECTOR_FILE_SUFFIX = ".sci";

	/**
	 * Pattern for the name of the SCI result file. The last directory is the
	 * four-letter object type.
	 */
	private static final Pattern SCI_OBJECT_TYPE_PATTERN = Pattern
			.compile("(?:.*/)?(?<objtype>[A-Z]{4})/[^/]+" + CODE_INSPECTOR_FILE_SUFFIX);

	/** Message codes reported when an extended check failed to execute. */
	public static final Set<String> FAILED_EXTENDED_CHECK_MESSAGE_CODES = CollectionUtils.asHashSet("0000", "0033");

	/**
	 * File name for Code Inspector results containing issues for the specified
	 * file.
	 */
	public static String buildCodeInspectorFileName(String abapFileName) {
		// Only the extension is replaced, so the .sci file sits next to its ABAP file in the same
		// directory.
		return FileSystemUtils.getFilenameWithoutExtension(abapFileName) + CODE_INSPECTOR_FILE_SUFFIX;
	}

	/** File name for the ABAP file belonging to the specified Code Inspector results file. */
	public static String buildAbapFileName(String ciFileName) {
		// Any name that does not match the pattern, or whose object type is unknown or not a
		// dictionary type, falls back to ".abap".
		String suffix = ".abap";
		Matcher m = SCI_OBJECT_TYPE_PATTERN.matcher(ciFileName);
		if (m.matches()) {
			// The directory name must be exactly four uppercase letters, and EnumUtils.valueOf
			// gives null for unknown types, so the check below needs its null test.
			EAbapObjectType objType = EnumUtils.valueOf(EAbapObjectType.class, m.group("objtype"));
			if (objType != null && objType.isDictionary()) {
				suffix = ".abap_ddic";
			}
		}
		return FileSystemUtils.getFilenameWithoutExtension(ciFileName) + suffix;
	}
}
