package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.AnalysisContributorBase;

/**
* Contributor to the analysis configuration creation that sets up
* options etc.
*/
public class CoreAnalysisContributor extends AnalysisContributorBase {

    /**
     * The smallest possible hint, presumably placing this contributor before all others so the
     * core indexes exist first.
     */
    @Override
    public int orderingHint() {
        return Integer.MIN_VALUE;
    }

    public CoreAnalysisContributor() {
        // Contributors are registered in constructor order.
        registerContributor(CoreConfiguration::new);
        registerContributor(FlaggedFindingsConfiguration::new);
    }

}
