package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a branching layer access in an analysis step.
 */
public class AnalysisStepBranchingLayerAccess extends AnalysisStepFieldAccessorBase {

	/** The name of the index to be accessed. */
	private final String indexName;

	/* package */ AnalysisStepBranchingLayerAccess(Field field,
			List<Field> fieldStack, BranchingLayerAccess access) throws TriggerCompilationException {
		// The base constructor makes the field accessible and rejects static fields carrying
		// IndexAccess before the type check below runs.
		super(field, fieldStack);
		// An explicit index name takes precedence; otherwise the name comes from the Index
		// annotation on the annotation's index class.
		if (StringUtils.isEmpty(access.indexName())) {
			this.indexName = resolveIndexNameFromIndexClass(access.value(), field);
		} else {
			this.indexName = access.indexName();
		}

		// The type must equal IBranchingLayer exactly; subtypes and supertypes are both refused.
		if (!IBranchingLayer.class.equals(field.getType())) {
			throw new TriggerCompilationException(
					"May use branching layer access annotation only for fields of type "
							+ IBranchingLayer.class.getSimpleName() + ", not for "
							+ field.getType().getSimpleName());
		}

	}

	/** Returns the type of the accessed field. */
	public Class<?> getIndexClass() {
		// Always IBranchingLayer, given the constructor's check, not the class named in the
		// annotation.
		return getField().getType();
	}

	/** Returns the name of the index to be accessed. */
	public String getIndexName() {
		return indexName;
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "branching layer access: " + getIndexName();
	}

	/**
	 * Sets the given value into the field of the given step instance.
	 */
	public void setValue(AnalysisStepBase instance, IBranchingLayer value) {
		set(instance, value);
	}
}
