package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * A {@link ITypeLookupEnvironment} that knows all the files that are visible to
 * a certain file.
 */
public class TypeLookupEnvironment implements ITypeLookupEnvironment {

	/** The types known in this environment, indexed by their name */
	private final Map<String, Type> knownTypes;

	/** Caches prefix lookups */
	private final Map<String, Boolean> prefixCache;

	/** Caches suffix overlap operations */
	private final Map<String, Optional<String>> suffixCache;

	/** Caches all types with a certain suffix */
	private final Map<String, List<String>> allSuffixCache;

	/** The types for which lookups were attempted, but did not succeed. */
	private final Set<String> unresolvedTypes = new HashSet<>();

	/** Creates a look up environment for the given type infos */
	public TypeLookupEnvironment(Collection<TypeInfo> typeInfos, boolean caseInsensitive) {
		// Case-insensitive maps are used for the caches too, so a cached lookup key matches the
		// same spelling variants as the known types.
		if (caseInsensitive) {
			knownTypes = new CaseInsensitiveMap<>();
			prefixCache = new CaseInsensitiveMap<>();
			suffixCache = new CaseInsensitiveMap<>();
			allSuffixCache = new CaseInsensitiveMap<>();
		} else {
			knownTypes = new HashMap<>();
			prefixCache = new HashMap<>();
			suffixCache = new HashMap<>();
			allSuffixCache = new HashMap<>();
		}

		for (TypeInfo typeInfo : typeInfos) {
			List<Type> types = typeInfo.getTypes();
			for (Type type : types) {
				// Types with the same name from different files are merged into one entry instead
				// of being overwritten, using the same case rule as the map.
				knownTypes.merge(type.getName(), type, (type1, type2) -> type1.merge(type2, caseInsensitive));
			}
		}
	}

	@Override
	public boolean isKnownType(String fullQualifiedName) {
		return knownTypes.containsKey(fullQualifiedName);
	}

	@Override
	public boolean hasTypeWithPrefix(String prefix) {
		// The first match ends the scan. For example, with known type "a.b.C", the prefix "a.b"
		// gives true, and that result is cached for later calls.
		return cachedTypeLookupFunction(prefixCache, prefix, type -> type.startsWith(prefix), (result) -> true, false);
	}

	@Override
	public Optional<String> getTypeWithSuffixOverlap(String suffix) {
		// Overlap works in both directions: for known type "b.C", both "a.b.C" and "C" match.
		// Which known type is returned depends on the map's iteration order.
		return cachedTypeLookupFunction(suffixCache, suffix, (type) -> type.endsWith(suffix) || suffix.endsWith(type),
				Optional::of, Optional.empty());
	}

	/**
	 * Looks up a type of name lookupKey using a cache. If not present, uses the
	 * knownTypePredicate to find a type and uses the ifContainedResult to determine
	 * it's result.
	 */
	private <K> K cachedTypeLookupFunction(Map<String, K> cache, String lookupKey,
			Predicate<String> knownTypePredicate, Function<String, K> ifContainedResult, K ifNotContainedResult) {
		// Negative results are cached as well, so a miss costs a full scan only once. The caches
		// are never invalidated, which is fine because knownTypes does not change after
		// construction.
		if (cache.containsKey(lookupKey)) {
			return cache.get(lookupKey);
		}
		for (String knownType : knownTypes.keySet()) {
			if (knownTypePredicate.test(knownType)) {
				K result = ifContainedResult.apply(knownType);
				cache.put(lookupKey, result);
				return result;
			}
		}
		cache.put(lookupKey, ifNotContainedResult);
		return ifNotContainedResult;
	}

	@Override
	public List<String> getAllTypesWithSuffix(String suffix) {
		// The list is computed once per suffix and cached. Unlike the overlap lookup, this matches
		// only known types that end with the suffix.
		return allSuffixCache.computeIfAbsent(suffix, s -> knownTypes.keySet().stream()
				.filter(knownType -> knownType.endsWith(s)).toList());
	}

	@Override
	public Type lookupType(String fullQualifiedName) {
		return knownTypes.get(fullQualifiedName);
	}

	@Override
	public void registerUnresolvedType(String fullQualifiedName) {
		unresolvedTypes.add(fullQualifiedName);
	}

	@Override
	public Set<String> getUnresolvedTypes() {
		// The live set is returned, so callers see later registrations and clears.
		return unresolvedTypes;
	}

	@Override
	public void clearUnresolvedTypes() {
		unresolvedTypes.clear();
	}
}
