package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;

/**
 * Represents a global index access in an analysis step when the index access is performed via
 * {@link GlobalIndexAccess}.
 */
public class AnalysisStepGlobalIndexAccess extends AnalysisStepIndexAccessBase {

	/** The index access annotation used by this access. */
	private final GlobalIndexAccess indexAccess;

	/* package */ AnalysisStepGlobalIndexAccess(Field field, List<Field> fieldStack,
			GlobalIndexAccess indexAccess) throws TriggerCompilationException {
		// Global accesses always take the name from the field type's Index annotation; a
		// non-global field type fails before any name is looked up.
		super(field, fieldStack, resolveIndexNameFromIndexClass(asGlobalIndexType(field.getType()), field));
		this.indexAccess = indexAccess;
	}

	/**
	 * Ensures that the given class is a global index and returns it as subclass of {@link IGlobalIndex}.
	 */
	private static Class<? extends IGlobalIndex> asGlobalIndexType(Class<?> cls)
			throws TriggerCompilationException {
		if (IGlobalIndex.class.isAssignableFrom(cls)) {
			return cls.asSubclass(IGlobalIndex.class);
		}
		throw new TriggerCompilationException(
				"May use global index access annotation only for global indexes, not for "
						+ cls.getSimpleName());
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return indexAccess.value();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "global index access: " + getIndexName();
	}
}
