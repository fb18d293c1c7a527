package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Follows the variable declarations through shallow entities and their nested scopes (modules,
 * types, methods, blocks) of one language.
 */
public interface ITypeTracker {

	/**
	 * Tracks the declarations of the given entities (and their descendants). The given lookup
	 * holds variables known beforehand (e.g. the parameters of a method whose body is passed)
	 * and encloses all scopes of the resolution.
	 */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ScopedTypeLookup initialLookup);
}
