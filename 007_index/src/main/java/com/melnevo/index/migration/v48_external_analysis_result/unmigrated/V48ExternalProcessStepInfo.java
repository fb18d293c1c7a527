package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Data structure for the result of an external process step. Such a step can
 * for example be a PMD invocation.
 */
public class V48ExternalProcessStepInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The description of this step. */
	private String description;

	/**
	 * The number of the result of the process. This property is optional.
	 */
	@Nullable
	private Integer count;

	/**
	 * The qualitative assessment, e.g. how well this step performed.
	 * <p>
	 * This property is optional.
	 */
	private V48Assessment assessment;

	/**
	 * The time spent in this step.
	 * <p>
	 * This property is optional.
	 */
	private double time;

}
