package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * The result of tracking the variable declarations of a list of shallow entities: for each
 * entity the variables visible at it.
 */
public interface ITypeResolution {

	/**
	 * Returns the variables visible at the given entity, including the variables the entity
	 * itself declares (e.g. the parameters of a method or the variable of a declaration).
	 */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);

	/** Returns all scopes created during the resolution. */
	List<ScopedTypeLookup> getAllTypeLookups();
}
