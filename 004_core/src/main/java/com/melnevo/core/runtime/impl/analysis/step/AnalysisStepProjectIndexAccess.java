/*
 * Turns one index-access annotation on an analysis step field into an immutable record of its
 * access mode, index class, index name and delta flag. Each of the three static factories handles
 * one annotation form (plain, Named, Dynamic). Each one resolves the index class against the
 * required index base type and builds the name before calling the private constructor. The getters
 * and shouldCreateDelta then only read these fields.
 */
package com.melnevo.core.runtime.impl.analysis.step;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;

/**
 * Container class for all relevant data of an index access annotated on an analysis step field.<br/>
 * Usage Example (fixed index access):
 * <pre>{@code
 *     @IndexAccess(EIndexAccessMode.READ_ONLY)
 *     private IJavaModelIndex insightsIndex;
 * }</pre>
 * Dynamic index access:
 * <pre>{@code
 *     @IndexAccess.Dynamic(value = EIndexAccessMode.READ_ONLY, placeholder = "abc", skipDeltaCreation = true)
 *     private IJavaModelIndex insightsIndex;
 * }</pre>
 */
public final class AnalysisStepProjectIndexAccess<T extends IProjectIndexBase>
		extends AnalysisStepIndexAccessBase<T> {

	private final EIndexAccessMode accessMode;
	private final IIndexName indexName;
	private final boolean skipDeltaCreation;
	private final Class<? extends T> indexClass;

	/**
	 * Only the static factories call this constructor, so every instance pairs its name kind with
	 * the annotation form it came from.
	 */
	private AnalysisStepProjectIndexAccess(Field field, List<Field> fieldStack, EIndexAccessMode accessMode,
			IIndexName indexName,
			boolean skipDeltaCreation, Class<? extends T> indexClass) throws TriggerCompilationException {
		super(field, fieldStack);
		this.accessMode = accessMode;
		this.indexName = indexName;
		this.skipDeltaCreation = skipDeltaCreation;
		this.indexClass = indexClass;
	}

	static AnalysisStepProjectIndexAccess<IProjectIndex> ofIndexAccess(
			Field field, List<Field> fieldStack, IndexAccess indexAccess) throws TriggerCompilationException {
		Class<? extends IProjectIndex> indexClass =
				AnalysisStepProjectIndexAccess
						.resolveIndexClass(field, IProjectIndex.class, indexAccess.value());
		// With a null placeholder, the name is derived from the index class alone. The cast throws
		// ClassCastException if the result is not a Fixed name.
		IIndexName.Fixed indexName = (IIndexName.Fixed) resolveIndexNameFromIndexClass(indexClass, field, null);
		return new AnalysisStepProjectIndexAccess<>(field, fieldStack, indexAccess.value(), indexName,
				indexAccess.skipDeltaCreation(), indexClass);
	}

	static AnalysisStepProjectIndexAccess<IProjectIndexWithDynamicName> ofNamedIndexAccess(
			Field field, List<Field> fieldStack, IndexAccess.Named namedIndexAccess)
			throws TriggerCompilationException {
		Class<? extends IProjectIndexWithDynamicName> indexClass =
				AnalysisStepProjectIndexAccess.resolveIndexClass(field, IProjectIndexWithDynamicName.class,
						namedIndexAccess.mode());
		// The name comes straight from the annotation rather than the index class. The Fixed
		// constructor throws NullPointerException if it is null.
		IIndexName.Fixed indexName = new IIndexName.Fixed(namedIndexAccess.name());
		return new AnalysisStepProjectIndexAccess<>(field, fieldStack, namedIndexAccess.mode(), indexName,
				namedIndexAccess.skipDeltaCreation(), indexClass);
	}

	static AnalysisStepProjectIndexAccess<IProjectIndexWithDynamicName> ofDynamicIndexAccess(
			Field field, List<Field> fieldStack, IndexAccess.Dynamic dynamicIndexAccess)
			throws TriggerCompilationException {
		Class<? extends IProjectIndexWithDynamicName> indexClass =
				AnalysisStepProjectIndexAccess.resolveIndexClass(field, IProjectIndexWithDynamicName.class,
						dynamicIndexAccess.value());
		// Passing the placeholder makes the result a Placeholder, so the concrete name can be
		// resolved later. The cast fails if any other kind comes back.
		IIndexName.Placeholder indexName = (IIndexName.Placeholder) resolveIndexNameFromIndexClass(indexClass, field,
				dynamicIndexAccess.placeholder());
		return new AnalysisStepProjectIndexAccess<>(field, fieldStack, dynamicIndexAccess.value(), indexName,
				dynamicIndexAccess.skipDeltaCreation(), indexClass);
	}

	@Override
	public EIndexAccessMode getAccessMode() {
		return accessMode;
	}

	@Override
	public Class<? extends T> getIndexClass() {
		return indexClass;
	}

	@Override
	public IIndexName getIndexName() {
		return indexName;
	}

	public boolean shouldCreateDelta() {
		// A delta is wanted only for writable access without an opt-out. For example, READ_WRITE
		// with skipDeltaCreation false gives true, while READ_ONLY gives false whatever the flag
		// is.
		return getAccessMode() == EIndexAccessMode.READ_WRITE && !skipDeltaCreation;
	}

	@Override
	protected String getToStringPrefix() {
		// Relies on the record's toString, for example "index access: Fixed[name=abc]".
		return "index access: " + indexName;
	}
}
