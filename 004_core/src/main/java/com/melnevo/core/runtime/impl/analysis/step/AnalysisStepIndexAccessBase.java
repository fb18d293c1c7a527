package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.persistence.index.IStorageIndex;

/**
 * Represents a project or global index access in an analysis step, regardless of which type of index.
 */
public abstract class AnalysisStepIndexAccessBase extends AnalysisStepFieldAccessorBase {

	/** The name of the index to be accessed. */
	private final String indexName;

	protected AnalysisStepIndexAccessBase(Field field, List<Field> fieldStack, String indexName)
			throws TriggerCompilationException {
		super(field, fieldStack);
		this.indexName = indexName;
	}

	/** Returns the name of the index to be accessed. */
	public String getIndexName() {
		return indexName;
	}

	/** Returns the access mode of this index access. */
	public abstract EIndexAccessMode getAccessMode();

	/**
	 * Returns the index class, i.e. the type of the accessed field as subclass of {@link IStorageIndex}.
	 */
	public Class<? extends IStorageIndex> getIndexClass() {
		// This fails with ClassCastException if the field type is not a storage index, which the
		// subclass constructors normally prevent.
		return getField().getType().asSubclass(IStorageIndex.class);
	}

	/** Sets the given value into the field of the given step instance. */
	public void setValue(AnalysisStepBase instance, Object value) {
		set(instance, value);

	}

}
