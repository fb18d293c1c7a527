/*
 * A group in an analysis configuration that is created from a name alone; its name and options are
 * held by its base classes, with nothing added here.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Analysis group. */
@IndexValueClass(containedInBackup = true)
public class AnalysisGroup extends NamedConfigurableObjectBase {

    private static final long serialVersionUID = 1L;

    /** Constructor. */
    @JsonCreator
    public AnalysisGroup(@JsonProperty String name) {
        super(name);
    }
}
