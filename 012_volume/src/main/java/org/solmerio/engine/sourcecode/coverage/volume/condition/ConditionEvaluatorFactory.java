/*
 * Keeps one evaluator per supported language, built once in the static block, so each lookup hands
 * out that same shared instance. Java, C++, C and C# each get their own C-like evaluator
 * configured with the language; JavaScript and Python use dedicated evaluators.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumMap;
import java.util.Map;

/**
 * A simple Factory for the ConditionEvaluators.
 */
public class ConditionEvaluatorFactory {

    private static final Map<ELanguage, ConditionEvaluatorBase> CONDITION_EVALUATORS = new EnumMap<>(ELanguage.class);
    static {
        registerLanguage(ELanguage.JAVA, new CLikeConditionEvaluator(ELanguage.JAVA));
        registerLanguage(ELanguage.CPP, new CLikeConditionEvaluator(ELanguage.CPP));
        registerLanguage(ELanguage.C, new CLikeConditionEvaluator(ELanguage.C));
        registerLanguage(ELanguage.CS, new CLikeConditionEvaluator(ELanguage.CS));
        registerLanguage(ELanguage.JAVASCRIPT, new JSConditionEvaluator());
        registerLanguage(ELanguage.PYTHON, new PythonConditionEvaluator());
    }


    private static void registerLanguage(ELanguage language, ConditionEvaluatorBase conditionEvaluator) {
        CONDITION_EVALUATORS.put(language, conditionEvaluator);
    }

    public static ConditionEvaluatorBase createConditionEvaluator(ELanguage language) {
        // Returns null for a language not registered above, so callers can check supportsLanguage
        // first.
        return CONDITION_EVALUATORS.get(language);
    }

    public static boolean supportsLanguage(ELanguage language) {
        return CONDITION_EVALUATORS.containsKey(language);
    }
}
