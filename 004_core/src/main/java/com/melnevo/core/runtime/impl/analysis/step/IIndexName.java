package com.melnevo.core.runtime.impl.analysis.step;

import java.util.Objects;

/**
 * For analysis step index accesses, we do not support any user-specified value to define an index name, but rather
 * require one of three patterns:
 * <br/>
 * <b>Fixed:</b>
 * <p>
 * Fixed {@link IProjectIndex} and {@link IGlobalIndex} types use the name defined at
 * {@link IProjectBuilderUtils#getIndexName(Class)}
 * <p>
 * {@link IProjectIndexWithDynamicName} indexes use at most one of the following names
 * </p>
 * <b>Dynamic:</b> The name of an {@link IProjectIndexWithDynamicName} may depend on the task of an analysis pass, so
 * we
 * provide the option to resolve the index name dynamically here. This is done using a placeholder value that allows
 * referencing it within {@link com.melnevo.core.analysis.ExecutionContextDeduplicationKey} value methods via
 * {@link IProjectIndexResolutionHelper#getIndexNameFromPlaceholder(String)}.
 * <br/>
 * <b>Named:</b> Reads the {@link IProjectIndexWithDynamicName} index name from the user specification.
 */
public sealed interface IIndexName {
	/**
	 * Equality comes from the record, so two Fixed names with the same string count as the same
	 * index in the validation maps.
	 */
	record Fixed(String name) implements IIndexName {

		public Fixed {
			Objects.requireNonNull(name, "name");
		}
	}

	/**
	 * A Placeholder is never equal to a Fixed with the same text, so the two kinds never collide
	 * as map keys.
	 */
	record Placeholder(String placeholder) implements IIndexName {

		public Placeholder {
			Objects.requireNonNull(placeholder, "placeholder");
		}
	}
}
