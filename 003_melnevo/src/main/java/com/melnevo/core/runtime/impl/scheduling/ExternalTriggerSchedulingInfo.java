package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Information about the scheduling of an external trigger.
 *
 * @param triggerId        the id of the external trigger.
 * @param schedulingReason the reason why the external trigger has been scheduled.
 */
@IndexValueClass
@NullMarked
public record ExternalTriggerSchedulingInfo(TriggerId<?> triggerId, SchedulingReason schedulingReason) implements Serializable {
	/**
	 * Both fields are required because index values are serialized and later aggregated by trigger
	 * id.
	 */
	public ExternalTriggerSchedulingInfo {
		Objects.requireNonNull(triggerId, "triggerId");
		Objects.requireNonNull(schedulingReason, "schedulingReason");
	}

}
