package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * An environment defining the context for look up of types. The interface is
 * defined so that specific look up logic is only used in well-defined
 * environments. This is essential because look up rules depend on source
 * language, or look up environment, e.g. shortened types are only allowed in
 * files of child paths, suffices are only matched for C#
 * <p>
 * Not thread-safe.
 */
public interface ITypeLookupEnvironment {

	/**
	 * Returns true iff the given type is known in the source code in the context of
	 * this environment.
	 */
	public boolean isKnownType(String typeName);

	/**
	 * Returns true iff the given namespace is known in the source code in the
	 * context of this environment. Namespaces always have at least one more
	 * sub-namespace than the given prefix.
	 */
	public boolean hasTypeWithPrefix(String typePrefix);

	/**
	 * Checks if the typeName is equivalent to a known type taking into account
	 * potential namespace using's. Due to namespace usings, a matching may not be
	 * unique, thus returning the first matching type is NOT a general solution.
	 *
	 * Shortened types are only allowed in child paths. Thus, if a namespace M is
	 * nested within another namespace N, relative type names are resolved against N
	 * and M (so long as they still have <= 1 segments) and included in N and M
	 *
	 * So lets assume the following project.namespace
	 * project/namespace/N/M/X/Y/Z/D.cs Y, Z, D are nested within namespace X; X,
	 * Y, Z, D are nested within namespace M; M, X, Y, Z, D are nested within
	 * namespace N; N, M, X, Y, Z, D are nested within namespace project;
	 * <p> In the scope N, D can be references a Y.D, X.Y.D, M.X.Y.D
	 * <p> In the scope M, D can be referenced as X.D, Y.X.D, Z.Y.X.D, N.Z.Y.X.D,
	 * so we incrementally reduce the amount of segments to check but note that we
	 * only allow types with a single segment or lists of segments from the top.
	 * Thus, the following example does not resolve:
	 * Y.Z.D does not resolve because it is a sub list of segments, but is not its
	 * own type. If it was its own type it is resolved.
	 *
	 * @param typeName - a type we need to resolve, can consist of multiple segments
	 * @return if resolved, a FQN of the resolution or null (not unique, always return first actually but that is not our use case)
	 *         Note that in case of multiple matches:
	 *         - if one of the matches equals a longer, the longer wins (FQN matchings turn into appearances at the location not namespaces)
	 *         - otherwise returns null
	 */
	public Optional<String> getTypeWithSuffixOverlap(String typeName);

	/** Returns a list of types that contain and end with typeNameSuffix. */
	public List<String> getAllTypesWithSuffix(String typeNameSuffix);

	/** If known, returns a {@link Type} for the given {@code typeName} */
	public Type lookupType(String typeName);

	/** Registers an unresolved type */
	public void registerUnresolvedType(String unresolvedTypeName);

	/** Returns the unresolved types */
	public Set<String> getUnresolvedTypes();

	/**
	 * Clears the unresolved types.
	 * Do not use if you are unsure if you need to call this! Usually you want to
	 * keep the type environment and for example clear the unresolved types in a
	 * test case setup
	 */
	public void clearUnresolvedTypes();
}
