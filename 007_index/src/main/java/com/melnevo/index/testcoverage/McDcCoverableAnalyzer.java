/*
 * Builds the list of coverage probes a file could produce, from its shallow-parsed entities alone,
 * so a coverable MC/DC count exists even for files without measured probe coverage. analyze checks
 * that the language has condition parsers, creates one condition extractor and one sub-condition
 * parser, and walks the entity list. Each method adds an entry probe. Each statement goes to
 * processStatement, which adds a probe for a return statement or a decision probe for a
 * conditional statement.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.SubConditionParserBase;

/** Determines the coverable MC/DC probes of a file. */
public class McDcCoverableAnalyzer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the probe coverage info with all coverable probes for the {@link TokenElementInfo} (== content of the
	 * file), or an empty optional if the language is not supported.
	 */
	public static Optional<ProbeCoverageInfo> analyze(TokenElementInfo tokenElementInfo) {
		ELanguage language = tokenElementInfo.getLanguage();
		// Unsupported languages yield an empty optional, and McDcCoverageMetricSynchronizer then
		// stores no values for that path.
		if (!ConditionParserFactory.supportsLanguage(language)) {
			return Optional.empty();
		}

		// Both parsers are created once per file and shared by every statement handled below.
		IConditionExtractor conditionExtractor = ConditionParserFactory.createConditionExtractor(language);
		SubConditionParserBase subConditionParser = ConditionParserFactory.createSubConditionParser(language);

		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listAllEntities(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens());

		List<CoverageProbeBase> probes = new ArrayList<>();

		for (ShallowEntity entity : entities) {
			switch (entity.getType()) {
			case STATEMENT:
				// A statement that fails to parse is logged and skipped, so only its probe is
				// missing and the rest of the file is still analyzed.
				try {
					processStatement(entity, conditionExtractor, subConditionParser, probes);
				} catch (RuntimeException e) {
					LOGGER.error("Failed to determine probes in " + tokenElementInfo.getUniformPath() + " at lines "
							+ entity.getLineBasedRegion() + "! "
							+ "Will skip creating a probe for this statement.", e);
				}
				break;
			case METHOD:
				// For coverage data the entry into a function is also counted which we need to respect here.
				probes.add(new SimpleStatementCoverageProbe(entity.getStartLine(), 0));
				break;
			default:
				break;
			}
		}
		// Probes appear in entity order. For example, a method holding an if on "a && b" and a
		// return yields three probes: the method entry, the decision and the return.
		return Optional.of(new ProbeCoverageInfo(false, probes));
	}

	private static void processStatement(ShallowEntity statement, IConditionExtractor conditionExtractor,
			SubConditionParserBase subConditionParser, List<CoverageProbeBase> probes) {
		// Only simple statements named "return" get a probe. Other simple statements add nothing.
		if (statement.getSubtype().equals("simple statement") && "return"
				.equals(statement.getName())) {
			// For coverage data a return statement is sometimes counted as a "simple statement coverage" entry
			probes.add(new SimpleStatementCoverageProbe(statement.getStartLine(), 0));
		} else if (ConditionalStatementSubtypes.isConditionalStatement(statement)) {
			Condition condition = conditionExtractor.extractCondition(statement);
			// A conditional whose condition cannot be extracted adds no probe at all, not even a
			// bare decision.
			if (condition == null) {
				return;
			}
			DecisionProbe decisionProbe = new DecisionProbe(statement.getStartLine(), 0, 0);
			List<Condition> subConditions = subConditionParser.getSubConditions(condition);
			// Conditions are only attached for compound decisions. "a && b" splits into two
			// sub-conditions and gets two entries, while a plain "a" leaves the decision probe
			// with no conditions.
			if (subConditions.size() > 1) {
				for (int i = 0; i < subConditions.size(); i++) {
					decisionProbe.addCondition(new McDcCondition(false, ""));
				}
			}
			probes.add(decisionProbe);
		}
	}
}
