package com.melnevo.core.runtime.impl.analysis.trigger;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The kind of a trigger.
 */
@IndexValueClass
public enum ETriggerType {

    /** A block trigger. */
    BLOCK,

    /** A privileged trigger. */
    PRIVILEGED

}
