package com.melnevo.index.gitbridge.abap.code_inspector;

import eu.galriro.check.framework.abap.EAbapObjectType;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for managing code inspector results in git.
 */
public final class CodeInspectorGitUtils {

	/** File extension for .sci files. */
	public static final String CODE_INSPECTOR_FILE_SUFFIX = ".sci";

	/**
	 * Matches paths ending in "<TYPE>/<name>.sci", where TYPE is exactly four upper-case letters
	 * in the parent directory. An optional leading path is allowed.
	 */
	private static final Pattern SCI_OBJECT_TYPE_PATTERN = Pattern
			.compile("(?:.*/)?(?<objtype>[A-Z]{4})/[^/]+" + CODE_INSPECTOR_FILE_SUFFIX);

	/**
	 * Code inspector message codes that indicate a failing execution of an extended check, recoverable from previous
	 * runs of SCI. 0000 may occur, if there is a grey release code.
	 */

	public static final Set<String> FAILED_EXTENDED_CHECK_MESSAGE_CODES = CollectionUtils.asHashSet("0000", "0033");

	/**
	 * Given an ABAP file path, returns a canonical file name for the associated ABAP code inspector results file.
	 */
	public static String buildCodeInspectorFileName(String abapFileName) {
		// Only the last extension is replaced. For example, "a/CLAS/x.abap" gives "a/CLAS/x.sci".
		return FileSystemUtils.getFilenameWithoutExtension(abapFileName) + CODE_INSPECTOR_FILE_SUFFIX;
	}

	/**
	 * Given a SCI file path, returns the canonical file name of the associated ABAP file.
	 * May return a *.abap_ddic file.
	 */
	public static String buildAbapFileName(String ciFileName) {
		String suffix = ".abap";

		// attempt to retrieve the checker object type from Code Inspector results
		Matcher m = SCI_OBJECT_TYPE_PATTERN.matcher(ciFileName);
		if (m.matches()) {
			// Unknown type names give null and keep the ".abap" suffix.
			EAbapObjectType objType = EnumUtils.valueOf(EAbapObjectType.class, m.group("objtype"));
			// Dictionary object types map to ".abap_ddic". For example, the path "p/DTEL/n.sci"
			// gives "p/DTEL/n.abap_ddic" if DTEL is a dictionary type.
			if (objType != null && objType.isDictionary()) {
				suffix = ".abap_ddic";
			}
		}

		// Paths that do not match the pattern fall back to ".abap".
		return FileSystemUtils.getFilenameWithoutExtension(ciFileName) + suffix;
	}

	private CodeInspectorGitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
