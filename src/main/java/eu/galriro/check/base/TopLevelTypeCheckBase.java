package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for checks on the top-level types of a file: collects the type entities that the
 * subclass considers top-level and analyzes them together.
 */
public abstract class TopLevelTypeCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);
		analyzeTopLevelTypes(CollectionUtils.filter(types, this::isTopLevelType));
	}

	/** Returns whether the given type entity is a top-level type. */
	protected abstract boolean isTopLevelType(ShallowEntity typeEntity);

	/** Analyzes the top-level types of the file, in source order, and reports findings. */
	protected abstract void analyzeTopLevelTypes(List<ShallowEntity> topLevelTypeEntities) throws CheckException;
}
