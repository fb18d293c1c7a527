package com.melnevo.index.dependencies.cpp;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Extracts the types of C/C++ files. In particular we
 * <ul>
 * <li>export a resolved header type for a header file, together with unresolved header types for all suffixes of its
 * path
 * <li>export a method type for each non-static method implementation, also prefixed with the namespaces of preceding
 * "using namespace" directives
 * </ul>
 */
public class CppTypeExtractor extends TypeExtractorBase {

	/** Type prefix for methods. */
	private static final String METHOD_TYPE_PREFIX = "cpp-method:";

	/** Type prefix for resolved header types. */
	@VisibleForTesting
	static final String RESOLVED_HEADER_TYPE_PREFIX = "cpp-header:";

	/** Type prefix for unresolved header types. */
	@VisibleForTesting
	static final String UNRESOLVED_HEADER_TYPE_PREFIX = "cpp-header*:";

	/**
	 * Index of previously parsed token elements; supplies the preprocessed shallow entities per
	 * uniform path.
	 */
	private final TokenElementIndex contentIndex;

	/**
	 * Off by default, so header paths are normalized before they become type names.
	 */
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * When set, methods hidden by preprocessor conditions are exported as well, at the cost of a
	 * second parse.
	 */
	private boolean findCppDependenciesInExcludedCode;

	/** Constructor */
	public CppTypeExtractor(TokenElementIndex contentIndex) {
		this.contentIndex = contentIndex;
	}

	/** When set to <code>true</code> header names are compared case-sensitively. */
	public void setPerformCaseSensitiveHeaderResolution(boolean value) {
		performCaseSensitiveHeaderResolution = value;
	}

	/**
	 * Enables a second parse of the raw, unpreprocessed content in addition to the preprocessed
	 * entities.
	 */
	public void setFindCppDependenciesInExcludedCode(boolean findCppDependenciesInExcludedCode) {
		this.findCppDependenciesInExcludedCode = findCppDependenciesInExcludedCode;
	}

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language)
			throws SolmeRioException {
		List<String> typeNames = new ArrayList<>();

		// Header types are emitted before method types, so the result starts with the resolved
		// header type followed by one unresolved type per path suffix.
		if (CppCheckUtils.isHeaderFile(uniformPath)) {
			// header files always export vocabulary
			typeNames.add(getResolvedHeaderType(uniformPath, performCaseSensitiveHeaderResolution));
			// Every suffix gets its own unresolved type so that includes written with a shorter
			// relative path can still match this header.
			for (String suffix : getAllPathSuffixes(uniformPath)) {
				typeNames.add(getUnresolvedHeaderType(suffix, performCaseSensitiveHeaderResolution));
			}
		}

		typeNames.addAll(extractTypesForMethodImplementations(uniformPath, content, language));

		return toTypes(typeNames);
	}

	/**
	 * Exports the names of all non-static method implementations, sorted and without duplicates.
	 */
	private List<String> extractTypesForMethodImplementations(String uniformPath, String content,
															  ELanguage language) throws SolmeRioException {
		// Relies on the index already holding an element for this path; preprocessed entities come
		// from it rather than from the content argument.
		TokenElementInfo elementInfo = contentIndex.getTokenElement(uniformPath);
		List<ShallowEntity> entitiesAfterPreprocessing = elementInfo.getShallowEntitiesWithPreprocessorTokens();

		// A set, because the raw and preprocessed parses usually report the same methods and
		// duplicates would otherwise appear twice.
		Set<String> typeNames = new HashSet<>(
				extractTypesForNonStaticMethodImplementations(entitiesAfterPreprocessing));

		// Optionally also parse the unpreprocessed content, so that methods in code excluded by the
		// preprocessor are found as well.
		if (findCppDependenciesInExcludedCode) {
			// The raw content is tokenized and parsed from scratch, independent of the index.
			List<ShallowEntity> dirtyEntities = ShallowParserUtils.createParser(language)
					.parseTopLevel(ScannerUtils.getTokens(content, language, uniformPath));
			// Only completely parsed entities are considered.
			dirtyEntities.removeIf(entity -> !entity.isCompleted());

			// Merging into the same set keeps a method found by both parses only once.
			typeNames.addAll(extractTypesForNonStaticMethodImplementations(dirtyEntities));
		}

		// Sorting makes the output independent of hash order, so repeated runs yield identical
		// type lists.
		return typeNames.stream().sorted().toList();
	}

	/**
	 * Returns method types in traversal order and may contain duplicates; callers dedupe.
	 */
	private static @NonNull List<String> extractTypesForNonStaticMethodImplementations(List<ShallowEntity> entities) {
		List<String> typeNames = new ArrayList<>();
		// Collected in order of appearance, so a directive only affects methods that follow it in
		// the traversal, never earlier ones.
		List<String> namespacePrefixes = new ArrayList<>();

		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
				EnumSet.of(EShallowEntityType.METHOD, EShallowEntityType.META))) {
			// META entities are only inspected for namespace directives and never produce types
			// themselves.
			if (entity.getType() == EShallowEntityType.META) {
				// Directives without a name are ignored so no prefix of the form "::name" is
				// produced.
				if ("using namespace".equals(entity.getSubtype())
						&& !StringUtils.isEmpty(entity.getName())) {
					namespacePrefixes.add(entity.getName());
				}
				continue;
			}

			// is the shallow entity a method declaration/prototype and not an implementation?
			if (entity.getSubtype().endsWith("declaration")) {
				continue;
			}

			if (CppDependencyUtils.isStaticMethod(entity)) {
				continue;
			}

			String name = CppDependencyUtils.getMethodName(entity);
			// A method without a name produces no type, not even prefixed variants.
			if (!StringUtils.isEmpty(name)) {
				typeNames.add(getMethodType(name));
				// For example, with directives for "a" and "b", method "f" yields the types for
				// "f", "a::f" and "b::f".
				for (String prefix : namespacePrefixes) {
					typeNames.add(getMethodType(prefix + "::" + name));
				}
			}
		}
		return typeNames;
	}

	/** Creates a type name for vocabulary exported by a header import. */
	public static String getResolvedHeaderType(String headerPath, boolean caseSensitive) {
		return getHeaderType(RESOLVED_HEADER_TYPE_PREFIX, headerPath, caseSensitive);
	}

	/**
	 * Creates a type name for an import of the given header that is not resolved to a concrete header file.
	 */
	public static String getUnresolvedHeaderType(String headerPath, boolean caseSensitive) {
		return getHeaderType(UNRESOLVED_HEADER_TYPE_PREFIX, headerPath, caseSensitive);
	}

	/**
	 * Both resolved and unresolved header types share this normalization, so they only match when
	 * built with the same flag.
	 */
	private static String getHeaderType(String prefix, String headerPath, boolean caseSensitive) {
		if (!caseSensitive) {
			headerPath = CppDependencyUtils.normalizeHeaderPath(headerPath);
		}

		return prefix + headerPath;
	}

	/** Creates a type name for the given method. */
	public static String getMethodType(String methodName) {
		return METHOD_TYPE_PREFIX + methodName;
	}
}
