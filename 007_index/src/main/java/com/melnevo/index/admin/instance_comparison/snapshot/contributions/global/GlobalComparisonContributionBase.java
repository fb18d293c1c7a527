/*
 * Base for contributions describing instance-wide data rather than one project. Jackson chooses
 * the concrete subclass from the "type" property. A subclass must therefore be listed in
 * @JsonSubTypes for stored snapshots to be read back. Comparing two such contributions produces a
 * GlobalComparisonResult built from the inherited helpers.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.GlobalComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A {@link InstanceComparisonContributionBase} representing global/instance wide data.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// The name strings are what is written into stored JSON, so renaming one breaks reading
		// snapshots already saved under the old name.
		@JsonSubTypes.Type(value = MaintenanceLogErrorsComparisonContribution.class, name = "MaintenanceLogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = UserGroupComparisonContribution.class, name = "UserGroupComparisonContribution"),
})
@IndexValueClass
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

    private static final long serialVersionUID = 1L;

    @JsonCreator
    protected GlobalComparisonContributionBase(@JsonProperty("contributor") String contributor) {
        super(contributor);
    }

    @Override
    public final String getProject() {
        // Fixed marker used in place of a project name, shared by every global contribution;
        // subclasses cannot override it.
        return "##maintenance##";
    }

    @Override
    public GlobalComparisonResult computeComparisonResult(InstanceComparisonContributionBase other,
                                                          ComparisonContext context) {
        // The two one-sided calls swap the arguments: the first collects entries present in this
        // instance (flag true), the second those present only in the other (flag false).
        return new GlobalComparisonResult(contributor,
                computeOnlyInOneInstance(this, other, true, context),
                computeOnlyInOneInstance(other, this, false, context),
                computeDiffs(this, other, context));
    }

    @Override
    public String toString() {
        return "Global comparison: " + contributor;
    }
}
