/*
 * Declares the Model Advisor tool, which only hands its finding category, descriptions path and
 * check-mappings resource to the base class; it adds no options, trigger or registration logic of
 * its own.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

public class ModelAdvisorConfiguration extends ToolConfigurationBase {

    public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";
    private static final String CHECK_MAPPINGS_TSV = "model-advisor/check-mappings.tsv";
    private static final String DESCRIPTIONS_PATH= "model-advisor";

    public ModelAdvisorConfiguration() throws ProjectConfigurationException {
        super(EAnalysisTool.MODEL_ADVISOR, MODEL_ADVISOR_FINDING_CATEGORY, DESCRIPTIONS_PATH, CHECK_MAPPINGS_TSV, "");
    }
}
