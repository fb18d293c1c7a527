package com.melnevo.index.findings.sonarlint.dev_utils;

import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.SonarLintRulesExtractor;

import java.io.IOException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

/**
 * This class can be started locally to update all assets related to SonarLint. E.g. to regenerate option and check
 * mappings because of a new SonarLint release.
 */
public class SonarLintUpdater {
    /** Entry point for application. */
    public static void main(String... arguments) throws SolmeRioException, IOException {
        // Dev mode is switched on before the engine is created.
        EFeatureToggle.ENABLE_DEV_MODE.setFeatureToggle(true);
        StandaloneSonarLintEngine engine = null;
        try {
            engine = SonarLintEnginePool.createEngine();
            // Rules are extracted first, then options, both from the same engine instance.
            SonarLintRulesExtractor rulesExtractor = new SonarLintRulesExtractor(engine);
            rulesExtractor.execute();

            SonarLintRuleOptionsExtractor optionsExtractor = new SonarLintRuleOptionsExtractor(engine);
            optionsExtractor.execute();
        } catch (IOException e) {
            // Only IOExceptions end the process with exit code 1; SolmeRioExceptions propagate out
            // of main.
            exitWithError(e.toString());
            return;
        } finally {
            // Runs on success and failure; with a null engine nothing is done.
            stopEngine(engine);
        }
    }

    private static void exitWithError(String message) {
        System.err.println(message);
        System.exit(1);
    }

    private static void stopEngine(StandaloneSonarLintEngine engine) {
        if (engine != null) {
            // The engine is handed back to the pool before it is stopped.
            SonarLintEnginePool.returnEngine(engine);
            engine.stop();
        }
    }
}
