package com.melnevo.index.admin.instance_comparison.option;

import com.melnevo.core.option.IOption;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Used for configuring the acceptable deviation for instance comparison contributions. */
@IndexValueClass(containedInBackup = true)
public interface IInstanceComparisonAcceptableDeviationsOption extends IOption {

	/** Gets the accepted deviations for this comparison contribution. */
	InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations();

}
