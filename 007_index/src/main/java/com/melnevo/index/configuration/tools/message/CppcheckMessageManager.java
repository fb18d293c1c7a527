package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.enums.EnumUtils;

/** Knows how to render Cppcheck findings that appear in Melnevo. */
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

    private static CppcheckMessageManager instance;

    private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";
    private static final String CATEGORY_NAME = "Cppcheck";

    /**
     * Delegates so the singleton and the versioned factory share the same loading path.
     */
    private CppcheckMessageManager() throws ProjectConfigurationException {
        this(CPPCHECK_RULES_JSON_FILE);
    }

    private CppcheckMessageManager(String rulesJsonFile) throws ProjectConfigurationException {
        super(CATEGORY_NAME, rulesJsonFile);
    }

    /**
     * Gets the message manager instance. Lazily instantiates it if needed, which may throw an exception.
     */
    public static synchronized CppcheckMessageManager getInstance() throws ProjectConfigurationException {
        if (instance == null) {
            instance = new CppcheckMessageManager();
        }
        return instance;
    }

    /** Creates a new message manager using the Melnevo 7.3 rules file. */
    public static CppcheckMessageManager createMelnevo73MessageManager() throws ProjectConfigurationException {
        return new CppcheckMessageManager("cppcheck/cppcheck-rules-7.3.json");
    }

    @Override
    public String getFindingsGroupNameFor(Rule rule) {
        // the rule id is used as group name
        return rule.id;
    }

    @Override
    public String getAnalysisGroupNameFor(Rule rule) {
        return rule.category;
    }

    @Override
    public EFindingEnablement getFindingEnablementFor(Rule rule) {
        // Severity must name an EFindingEnablement constant, case ignored; other values fail
        // inside EnumUtils.
        return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
    }

    @Override
    public String getDescription(String ruleId) {
        // Overridden to fail loudly rather than return a rules-file description.
        throw new UnsupportedOperationException("Cppcheck descriptions should be loaded via CheckDescriptionLoader");
    }
}
