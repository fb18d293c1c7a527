package com.melnevo.index.dependencies.javascript;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The (jsconfig|tsconfig).json configuration files support the definition of
 * import path aliases. We are currently only supporting path alias mappings,
 * which means prefixes of the alias string are replaced any matching prefixes
 * with the replacement path.
 * <p>
 * Note: The "extends" property of these config files is not supported.
 */
public class TypescriptPathMappings {

	/**
	 * Kept in insertion order, so resolved paths come out in the order the mappings were added,
	 * with deeper configs first.
	 */
	private final PairList<Pattern, String> mappings = new PairList<>();

	/**
	 * Adds a mapping from an alias path prefix to a concrete path, relative to the
	 * (jsconfig|tsconfig).json.
	 */
	public void addMapping(String pathPrefix, String resolvedPath) {
		mappings.add(convertPathPrefixToPattern(pathPrefix), convertPathToReplacementString(resolvedPath));
	}

	/**
	 * Converts a search path prefix to an escaped pattern for searching in the
	 * import string.
	 */
	private static Pattern convertPathPrefixToPattern(String pathPrefix) {
		// Without a trailing "*" the alias is matched literally and nothing is captured.
		if (!pathPrefix.endsWith("*")) {
			return Pattern.compile(Pattern.quote(pathPrefix));
		}
		pathPrefix = StringUtils.stripSuffix(pathPrefix, "*");
		return Pattern.compile(Pattern.quote(pathPrefix) + "(.*)");
	}

	/**
	 * Converts a path prefix to a Java regex replacement string.
	 */
	private static String convertPathToReplacementString(String path) {
		if (!path.endsWith("*")) {
			// Quoted so that "$" or "\" in a path is kept literally rather than read as a group
			// reference.
			return Matcher.quoteReplacement(path);
		}
		path = StringUtils.stripSuffix(path, "*");
		return Matcher.quoteReplacement(path) + "$1";
	}

	/**
	 * Returns a list of all resolved path mappings "alias": ["c", "b"]
	 * For instance, let the import string be "foo/bar" and the rules be:
	 * {
	 *   "foo/*": ["mappings/a/*", "notfound/*"],
	 * 	"duplicate/*": ["mappings/a/*", "mappings/b/*"],
	 * 	"nomatch/*": ["nomatch/*"],
	 *   "beforeComplexCase/*": ["beforeComplexCase/special/*", "prefix/*"],
	 *   "beforeComplexCase/special/*": ["deep/*", "special_prefix/*"],
	 * }
	 * <p>
	 * The same resolved path may appear more than once, since different
	 * mappings can produce the same path for an import string. Such duplicates
	 * are not removed.
	 * @return a list containing the "mappings/a/bar" and "notfound/bar"
	 */
	public List<String> resolvePathPrefix(String importString) {
		ArrayList<String> potentialResolvedPaths = new ArrayList<>();
		for (Pair<Pattern, String> mapping : mappings) {
			Pattern aliasPattern = mapping.getFirst();
			Matcher matcher = aliasPattern.matcher(importString);
			// find() is not anchored, so an alias may match anywhere in the import string and not
			// only at its start.
			if (matcher.find()) {
				potentialResolvedPaths.add(matcher.replaceFirst(mapping.getSecond()));
			}
		}
		return potentialResolvedPaths;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
