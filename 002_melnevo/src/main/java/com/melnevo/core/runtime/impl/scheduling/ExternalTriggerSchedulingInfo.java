package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Instances that were scheduled by an external trigger (e.g. {@link FilesystemTrigger}).
 */
@IndexValueClass
@NullMarked
public record ExternalTriggerSchedulingInfo(
		/** see {@link IExternalTrigger#getName()}. */
		String triggerName,
		/** see {@link IExternalTrigger#getSchedulingReason()}. */
		SchedulingReason schedulingReason
) implements Serializable {

	/**
	 * Both fields are required; null values are rejected when the record is constructed, not later
	 * when it is read.
	 */
	public ExternalTriggerSchedulingInfo {
		Objects.requireNonNull(triggerName, "triggerName");
		Objects.requireNonNull(schedulingReason, "schedulingReason");
	}
}
