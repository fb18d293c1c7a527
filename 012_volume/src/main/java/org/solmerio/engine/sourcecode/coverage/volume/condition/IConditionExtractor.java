package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Interface to be implemented by subclasses which implement precise or fast
 * condition extraction.
 */
public interface IConditionExtractor {

	/** Constructs a Condition object for an entity. */
	Condition extractCondition(ShallowEntity entity);

	/**
	 * Constructs a Condition object for the given token list.
	 *
	 * @throws SolmeRioException
	 *                           if the condition cannot be extracted.
	 */
	Condition extractGeneralCondition(List<IToken> tokens) throws SolmeRioException;
}
