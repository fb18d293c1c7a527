package com.melnevo.core.runtime.impl.analysis.trigger;

/** Type of operation a trigger gets applied to the data stores. */
public enum ETriggerType {

	/** Trigger locks the data stores as read-write. */
	BLOCK,
	/** Privileged Trigger are allowed to bypass the locks of the data stores. */
	PRIVILEGED;

}
