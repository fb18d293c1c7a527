/*
 * Request attributes that a routing precondition reads from the model parameters and compares with
 * its value.
 */
package com.melnevo.core.ai.routing;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAiModelRoutingAttribute {
    /**
     * Only GROUP can yield several values; the others yield at most one.
     */
    USER, GROUP, PROJECT, TASK, TASK_COMPLEXITY, TASK_DETAILS
}
