package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Grouping of analysis of an analysis profile. */
@IndexValueClass(containedInBackup = true)
public class AnalysisGroup extends NamedConfigurableObjectBase {

	/** Version for {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public AnalysisGroup(@JsonProperty("name") String name) {
		// The name is the only state set here; options are held by the base class and filled in
		// later.
		super(name);
	}
}
