package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a index access in an analysis step when the index access is performed via {@link IndexAccess},
 * {@link IndexAccess.Named} or {@link IndexAccess.Dynamic}. The purpose of this class is to combine the information
 * in the annotation and the field.
 */
public class AnalysisStepIndexAccess extends AnalysisStepIndexAccessBase {

	/** Whether the index is read, written or read from parent revisions. */
	private final EIndexAccessMode accessMode;

	/** Whether the index should be excluded from the delta creation. */
	private final boolean skipDeltaCreation;

	/* package */ AnalysisStepIndexAccess(Field field, List<Field> fieldStack, IndexAccess indexAccess)
			throws TriggerCompilationException {
		this(field, fieldStack, indexAccess.value(), indexAccess.indexName(), indexAccess.skipDeltaCreation());
	}

	/** An access of an index with a dynamic name under the name given by {@link IndexAccess.Named}. */
	/* package */ AnalysisStepIndexAccess(Field field, List<Field> fieldStack, IndexAccess.Named indexAccess)
			throws TriggerCompilationException {
		this(field, fieldStack, indexAccess.mode(), indexAccess.name(), indexAccess.skipDeltaCreation());
	}

	/**
	 * An access of an index with a dynamic name under its placeholder (that of {@link IndexAccess.Dynamic} or else the
	 * name in the {@link Index} annotation of the index class), which the trigger resolves to the store name of the
	 * analysis pass through its index renaming.
	 */
	/* package */ AnalysisStepIndexAccess(Field field, List<Field> fieldStack, IndexAccess.Dynamic indexAccess)
			throws TriggerCompilationException {
		this(field, fieldStack, indexAccess.value(), resolvePlaceholder(field, indexAccess),
				indexAccess.skipDeltaCreation());
	}

	private AnalysisStepIndexAccess(Field field, List<Field> fieldStack, EIndexAccessMode accessMode,
			String indexName, boolean skipDeltaCreation) throws TriggerCompilationException {
		// The name is resolved before the super call, so an invalid field type fails before the
		// field is made accessible.
		super(
				field,
				fieldStack,
				resolveIndexName(field, accessMode, indexName));
		this.accessMode = accessMode;
		this.skipDeltaCreation = skipDeltaCreation;

		// The all-parent-revisions mode takes a List field, so it skips the project-index type
		// check; its element type was already checked while resolving the name.
		if (accessMode == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY
				|| IProjectIndexBase.class.isAssignableFrom(field.getType())) {
			return;
		}
		throw new TriggerCompilationException(
				"May use index access annotation only for project indexes, not for "
						+ field.getType().getSimpleName());
	}

	/** Returns the placeholder of a dynamic index access: the given one, else the index name of the index class. */
	private static String resolvePlaceholder(Field field, IndexAccess.Dynamic indexAccess)
			throws TriggerCompilationException {
		if (!StringUtils.isEmpty(indexAccess.placeholder())) {
			return indexAccess.placeholder();
		}
		Class<?> indexClass = field.getType();
		if (indexAccess.value() == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			indexClass = AnalysisStepParameter.getNthGenericTypeArgument(field, 0);
		}
		Index indexInfo = indexClass.getAnnotation(Index.class);
		if (indexInfo == null) {
			throw new TriggerCompilationException(Index.class.getSimpleName() + " annotation missing on index "
					+ indexClass.getSimpleName() + " referenced by field " + field);
		}
		return indexInfo.name();
	}

	private static String resolveIndexName(Field field, EIndexAccessMode accessMode, String indexName)
			throws TriggerCompilationException {
		if (accessMode == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			return resolveIndexNameForAllParentRevisionsMode(field, indexName);
		}
		if (StringUtils.isEmpty(indexName)) {
			return resolveIndexNameFromIndexClass(asProjectIndexBase(field, field.getType()), field);
		}
		return indexName;
	}

	private static String resolveIndexNameForAllParentRevisionsMode(Field field, String indexName)
			throws TriggerCompilationException {
		// Exactly List is required; ArrayList or other subtypes are refused.
		if (!field.getType().equals(List.class)) {
			throw new TriggerCompilationException(
					"Field " + field + " annotated with mode "
							+ EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY + " must be of type List");
		}

		// The element type is checked even when an explicit name is given, so a non-project
		// element type always fails.
		Class<? extends IProjectIndexBase> index = asProjectIndexBase(field,
				AnalysisStepParameter.getNthGenericTypeArgument(field, 0));
		if (!StringUtils.isEmpty(indexName)) {
			return indexName;
		}
		return resolveIndexNameFromIndexClass(index, field);
	}

	/**
	 * Ensures that the given class is a project index and returns it as subclass of {@link IProjectIndexBase}.
	 */
	private static Class<? extends IProjectIndexBase> asProjectIndexBase(Field field, Class<?> cls)
			throws TriggerCompilationException {
		if (IProjectIndexBase.class.isAssignableFrom(cls)) {
			return cls.asSubclass(IProjectIndexBase.class);
		}

		throw new TriggerCompilationException(
				"May use index access annotation only for project indexes, not for "
						+ field.getType().getSimpleName());
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return accessMode;
	}

	/** Returns whether creating deltas for this index can be skipped. */
	public boolean isSkipDeltaCreation() {
		// Only read-write accesses produce deltas, and even those may opt out through the
		// annotation.
		return getAccessMode() != EIndexAccessMode.READ_WRITE ||
				skipDeltaCreation;
	}

	@Override
	public Class<? extends IStorageIndex> getIndexClass() {
		// In this mode the field is a List, so the index class is its first type argument rather
		// than the field type.
		if (getAccessMode() == EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY) {
			try {
				return AnalysisStepParameter.getNthGenericTypeArgument(getField(), 0)
						.asSubclass(IStorageIndex.class);
			} catch (TriggerCompilationException | ClassCastException e) {
				throw new AssertionError(
						"Failed to determine generic parameter for " + getField() + ": "
								+ e.getMessage(),
						e);
			}
		}
		return super.getIndexClass();
	}

	/** {@inheritDoc} */
	@Override
	protected String getToStringPrefix() {
		return "index access: " + getIndexName();
	}
}
