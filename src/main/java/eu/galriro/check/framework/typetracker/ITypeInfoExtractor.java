package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Extracts the variables a single shallow entity declares: the parameters of a method, the
 * variables of a declaration statement or attribute, or the variables declared in the header of
 * a block statement (e.g. a loop variable or a caught exception).
 */
public interface ITypeInfoExtractor {

	/**
	 * Returns the variables declared by the entity itself (not by its children), in declaration
	 * order. Returns an empty list if the entity declares none.
	 */
	List<TypedVariable> extract(ShallowEntity entity);
}
