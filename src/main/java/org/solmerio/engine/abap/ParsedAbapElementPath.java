package org.solmerio.engine.abap;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The path of an ABAP source file, split into its parts. Two layouts are understood:
 * <ul>
 * <li>The exporter format, in which the file lies below the package path in a directory named by
 * the object type: "PKG/SUB/PROG/ZREPORT.abap". Parts of classes, interfaces and function groups
 * lie in a further directory named by their container: "PKG/CLAS/ZCL_A/ZCL_A====CCAU.abap",
 * "PKG/FUGR/ZFG/LZFGTOP.abap"; the class (pool) itself is "PKG/CLAS/ZCL_A.abap". File extensions
 * are ".abap", ".abap_ddic" (dictionary), ".abap_cds" (CDS) and ".abap_ddlx" (metadata extension).
 * <li>The abapGit format, in which the type is part of the file name: "src/zcl_a.clas.abap",
 * "src/zcl_a.clas.testclasses.abap", "src/zfg.fugr.lzfgtop.abap".
 * </ul>
 * In both, namespace slashes of object names are written as '!'.
 */
public class ParsedAbapElementPath {

	/** The file extensions of the exporter format. */
	private static final String[] EXPORTER_EXTENSIONS = { ".abap", ".abap_ddic", ".abap_cds", ".abap_ddlx" };

	/** The types whose parts lie in a directory named by the container (class or function group). */
	private static final EnumSet<EAbapObjectType> CONTAINER_TYPES = EnumSet.of(EAbapObjectType.CLAS,
			EAbapObjectType.INTF, EAbapObjectType.FUGR);

	/**
	 * A file name of the abapGit format: group 1 is the object name, group 2 the lower-case type,
	 * group 3 the optional part (class include kind or function group include) and group 4 the
	 * extension.
	 */
	private static final Pattern ABAP_GIT_FILE_NAME_PATTERN = Pattern
			.compile("([^.]+)\\.([a-z]{4})(?:\\.([^.]+))?\\.([a-z]+)");

	/** The abapGit source file extensions of the CDS types; all other sources use "abap". */
	private static final Map<EAbapObjectType, String> ABAP_GIT_EXTENSIONS = Map.of(EAbapObjectType.DDLS, "asddls",
			EAbapObjectType.DCLS, "asdcls", EAbapObjectType.BDEF, "asbdef", EAbapObjectType.DDLX, "asddlxs",
			EAbapObjectType.SRVD, "srvdsrv");

	/** Suffixes of class include names (after the '=' padded class name) and their abapGit part. */
	private static final Map<String, String> CLASS_INCLUDE_PARTS = Map.of("CCAU", "testclasses", "CCIMP", "locals_imp",
			"CCDEF", "locals_def", "CCMAC", "macros");

	/** The length to which class names are padded with '=' in the names of their includes. */
	private static final int CLASS_INCLUDE_NAME_PADDING = 30;

	/** The path as given. */
	private final String path;

	/** The package path including a trailing slash, or the empty string. */
	private final String packagePath;

	/** The object type. */
	private final EAbapObjectType type;

	/** The container (class, interface or function group) in file name form, if any. */
	private final @Nullable String containerName;

	/** The name of the file without extension in upper-case file name form (namespaces with '!'). */
	private final String fileObjectName;

	/**
	 * Parses the given path, which may be in exporter or abapGit format.
	 *
	 * @throws SolmeRioException
	 *             if the path is in neither format.
	 */
	public ParsedAbapElementPath(String path) throws SolmeRioException {
		this(path, true);
	}

	/**
	 * Parses the given path.
	 *
	 * @param allowAbapGitFormat
	 *            whether a path that is not in exporter format is parsed as abapGit path. If false,
	 *            only the exporter format is accepted.
	 * @throws SolmeRioException
	 *             if the path is in no accepted format.
	 */
	public ParsedAbapElementPath(String path, boolean allowAbapGitFormat) throws SolmeRioException {
		this.path = path;
		String[] segments = path.split("/");
		String fileName = segments[segments.length - 1];
		String extension = Arrays.stream(EXPORTER_EXTENSIONS).filter(fileName::endsWith).findFirst().orElse(null);
		int typeIndex = findExporterTypeIndex(segments);
		if (extension != null && typeIndex >= 0) {
			type = EAbapObjectType.valueOf(segments[typeIndex]);
			packagePath = joinSegments(segments, typeIndex);
			if (typeIndex == segments.length - 3) {
				containerName = segments[segments.length - 2].toUpperCase();
			} else {
				containerName = null;
			}
			fileObjectName = StringUtils.stripSuffix(fileName, extension).toUpperCase();
			return;
		}

		Matcher matcher = ABAP_GIT_FILE_NAME_PATTERN.matcher(fileName);
		if (!allowAbapGitFormat || !matcher.matches()
				|| EAbapObjectType.getValue(matcher.group(2)) == EAbapObjectType.UNKNOWN) {
			throw new SolmeRioException("Not a valid ABAP element path: " + path);
		}
		type = EAbapObjectType.getValue(matcher.group(2));
		packagePath = joinSegments(segments, segments.length - 1);
		String name = matcher.group(1).toUpperCase();
		String part = matcher.group(3);
		if (part == null || !CONTAINER_TYPES.contains(type)) {
			containerName = null;
			fileObjectName = name;
		} else {
			containerName = name;
			fileObjectName = buildPartFileName(name, part);
		}
	}

	/**
	 * Returns the index of the segment naming the object type in an exporter path: the parent of the
	 * file, or for parts of containers its grandparent. Returns -1 if there is none.
	 */
	private static int findExporterTypeIndex(String[] segments) {
		int parentIndex = segments.length - 2;
		if (parentIndex >= 0 && isTypeName(segments[parentIndex])) {
			return parentIndex;
		}
		int grandParentIndex = segments.length - 3;
		if (grandParentIndex >= 0 && isTypeName(segments[grandParentIndex])
				&& CONTAINER_TYPES.contains(EAbapObjectType.valueOf(segments[grandParentIndex]))) {
			return grandParentIndex;
		}
		return -1;
	}

	/** Returns whether the given directory name names an object type. */
	private static boolean isTypeName(String segment) {
		return EAbapObjectType.getValue(segment) != EAbapObjectType.UNKNOWN && segment.equals(segment.toUpperCase());
	}

	/** Joins the first count segments, each followed by a slash. */
	private static String joinSegments(String[] segments, int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(segments[i]).append('/');
		}
		return result.toString();
	}

	/** Returns the exporter file name of the abapGit part of the given container. */
	private static String buildPartFileName(String containerName, String part) {
		for (Map.Entry<String, String> classIncludePart : CLASS_INCLUDE_PARTS.entrySet()) {
			if (classIncludePart.getValue().equals(part)) {
				return padClassName(containerName) + classIncludePart.getKey();
			}
		}
		return part.toUpperCase();
	}

	/** Pads the class name with '=' as in the names of the class includes. */
	private static String padClassName(String className) {
		return className + "=".repeat(Math.max(0, CLASS_INCLUDE_NAME_PADDING - className.length()));
	}

	/** Returns whether the given path is in the exporter format. */
	public static boolean isExporterPathFormat(String path) {
		try {
			new ParsedAbapElementPath(path, false);
			return true;
		} catch (SolmeRioException e) {
			return false;
		}
	}

	/** Returns the object type. */
	public EAbapObjectType getType() {
		return type;
	}

	/**
	 * Returns the name of the element the file holds. For parts of a class or function group this
	 * is the part (e.g. the include "LZFGTOP"), not the container.
	 */
	public UniqueAbapElementName getElementName() {
		return new UniqueAbapElementName(fileObjectName, type);
	}

	/** Returns whether the element is (part of) a class or interface. */
	public boolean isClassOrInterface() {
		return EAbapObjectType.ALL_OO_TYPES.contains(type);
	}

	/** Returns whether the element is (part of) a function group. */
	public boolean isFunctionGroup() {
		return type == EAbapObjectType.FUGR;
	}

	/** Returns whether the element may be the target of an INCLUDE statement. */
	public boolean isPossibleIncludeTarget() {
		return EAbapObjectType.ALL_INCLUDE_TYPES.contains(type);
	}

	/**
	 * Returns the name of the class or interface the element belongs to (upper case, namespaces with
	 * slashes), or {@code null} if it is no class or interface.
	 */
	public @Nullable String getClassName() {
		if (!isClassOrInterface()) {
			return null;
		}
		return getContainerOrElementName();
	}

	/**
	 * Returns the name of the function group the element belongs to (upper case, namespaces with
	 * slashes), or {@code null} if it is no part of a function group.
	 */
	public @Nullable String getFunctionGroup() {
		if (!isFunctionGroup()) {
			return null;
		}
		return getContainerOrElementName();
	}

	/** Returns the container's name, or the element's if it has no container. */
	private String getContainerOrElementName() {
		if (containerName == null) {
			return getElementName().getObjectName();
		}
		return new UniqueAbapElementName(containerName, type).getObjectName();
	}

	/**
	 * Returns the path of the element below its package in exporter format, e.g. "CLAS/ZCL_A.abap"
	 * or "FUGR/ZFG/LZFGTOP.abap".
	 */
	public String getElementPath() {
		StringBuilder result = new StringBuilder(type.name()).append('/');
		if (containerName != null) {
			result.append(containerName).append('/');
		}
		return result.append(fileObjectName).append(getExporterExtension()).toString();
	}

	/** Returns the file extension of the element's type in exporter format. */
	private String getExporterExtension() {
		if (type.isDictionary()) {
			return ".abap_ddic";
		}
		if (type == EAbapObjectType.DDLX) {
			return ".abap_ddlx";
		}
		if (ABAP_GIT_EXTENSIONS.containsKey(type)) {
			return ".abap_cds";
		}
		return ".abap";
	}

	/** Returns the path in exporter format, e.g. "PKG/CLAS/ZCL_A.abap". */
	public String convertToMelnevoExporterFormat() {
		return packagePath + getElementPath();
	}

	/**
	 * Returns the path in abapGit format, e.g. "PKG/zcl_a.clas.abap" or
	 * "PKG/zcl_a.clas.testclasses.abap".
	 */
	public String convertToAbapGitFormat() {
		String typeName = type.name().toLowerCase();
		String extension = ABAP_GIT_EXTENSIONS.getOrDefault(type, "abap");
		if (containerName == null) {
			return packagePath + fileObjectName.toLowerCase() + "." + typeName + "." + extension;
		}
		String part = fileObjectName.toLowerCase();
		if (isClassOrInterface()) {
			String suffix = StringUtils.stripPrefix(fileObjectName, padClassName(containerName));
			part = CLASS_INCLUDE_PARTS.getOrDefault(suffix, part);
		}
		return packagePath + containerName.toLowerCase() + "." + typeName + "." + part + "." + extension;
	}

	@Override
	public String toString() {
		return path;
	}
}
