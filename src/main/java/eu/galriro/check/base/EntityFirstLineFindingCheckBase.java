package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that report entities with a finding on the entity's first line.
 * Subclasses select the entities in {@link #execute()} and pass each to
 * {@link #processEntity(ShallowEntity)}.
 */
public abstract class EntityFirstLineFindingCheckBase extends CheckImplementationBase {

	/** Creates a finding with the message for the entity on the entity's first line. */
	protected void processEntity(ShallowEntity entity) {
		buildFinding(getFindingMessage(entity), buildLocation().forEntityFirstLine(entity)).createAndStore();
	}

	/** Returns the message of the finding for the given entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);
}
