package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Represents a delta source in an analysis step. The field must be assignable from the delta type of the referenced
 * {@link IDeltaTranslatingIndex}.
 */
public class AnalysisStepDeltaSource extends AnalysisStepFieldAccessorBase {

	/** The name of the index to be accessed. */
	private final String indexName;

	/** The type of index whose delta is injected. */
	private final Class<? extends IStorageIndex> indexClass;

	/* package */ AnalysisStepDeltaSource(Field field, List<Field> fieldStack, DeltaSource deltaAccess)
			throws TriggerCompilationException {
		this(field, fieldStack, deltaAccess.value(), deltaAccess.indexName());
	}

	/** A delta source of the index with a dynamic name given by {@link DeltaSource.Named}. */
	/* package */ AnalysisStepDeltaSource(Field field, List<Field> fieldStack, DeltaSource.Named deltaAccess)
			throws TriggerCompilationException {
		this(field, fieldStack, deltaAccess.index(), deltaAccess.name());
	}

	private AnalysisStepDeltaSource(Field field, List<Field> fieldStack, Class<? extends IStorageIndex> indexClass,
			String indexName) throws TriggerCompilationException {
		super(field, fieldStack);
		// The type is checked before any name resolution, so a mismatched field fails even when an
		// explicit name is given.
		checkType(field, indexClass);
		if (StringUtils.isEmpty(indexName)) {
			this.indexName = resolveIndexNameFromIndexClass(indexClass, field);
		} else {
			this.indexName = indexName;
		}
		// The annotation's class is kept even when an explicit index name overrides the resolved
		// one.
		this.indexClass = indexClass;
	}

	@VisibleForTesting
	/* package */ static void checkType(Field field, Class<? extends IStorageIndex> indexType)
			throws TriggerCompilationException {
		// The generic field type is compared, so type arguments must match the index's delta type,
		// not just the raw class.
		Type expectedType = IDeltaTranslatingIndex.getDeltaType(indexType);
		if (!TypeUtils.isAssignable(expectedType, field.getGenericType())) {
			throw new TriggerCompilationException(
					"Field " + field + " is annotated with " + DeltaSource.class.getSimpleName()
							+ " and thus should be assignable to " + expectedType);
		}
	}

	/** Returns the name of the index to be accessed. */
	public String getIndexName() {
		return indexName;
	}

	/** Returns the type of index whose delta is injected. */
	public Class<? extends IStorageIndex> getIndexClass() {
		return indexClass;
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "delta source: " + getIndexName();
	}

	/**
	 * Sets the given delta into the field of the given step instance.
	 */
	public void setDelta(AnalysisStepBase instance, IIndexDelta delta) {
		set(instance, delta);
	}
}
