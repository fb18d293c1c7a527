package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class for checks that process the entities selected by an XPath expression one by one.
 */
public abstract class EntityCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : filterEntities(select(getXPathSelectionString()))) {
			processEntity(entity);
		}
	}

	/** Returns the XPath expression selecting the entities to process from the file's root. */
	protected abstract String getXPathSelectionString();

	/** Filters the selected entities before they are processed. By default all are kept. */
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		return entities;
	}

	/** Processes one selected entity, reporting findings for it. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;
}
