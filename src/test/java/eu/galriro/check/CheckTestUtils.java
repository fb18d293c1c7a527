package eu.galriro.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.core.TokenElementContextBase;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Runs checks of the registry on small sources in the tests. */
public class CheckTestUtils {

	/** Constructor. */
	private CheckTestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** A context collecting the findings of the check run on it; phase results are empty. */
	public static class CollectingContext extends TokenElementContextBase implements ICheckContext {

		/** The findings stored by the check. */
		public final List<IndexFinding> findings = new ArrayList<>();

		@Override
		public CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
			return new CheckFindingBuilderBase("test-check", "Test", message, location) {
				@Override
				protected void storeFinding(IndexFinding finding) {
					findings.add(finding);
				}
			};
		}

		@Override
		public LocationBuilderBase buildLocation() {
			return new LocationBuilderBase(getUniformPath(), unfilteredLineOffsetConverter, filteredLineOffsetConverter,
					getLanguage());
		}

		@Override
		public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
				Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
			return uniformPath -> List.of();
		}

		@Override
		public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
				Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
			return value -> List.of();
		}
	}

	/** Runs the check with the given id on the code and returns its findings. */
	public static List<IndexFinding> runCheck(String checkId, String uniformPath, ELanguage language, String code)
			throws CheckException, ShallowParserException {
		return runCheck(checkId, uniformPath, language, code, false);
	}

	/**
	 * Runs the check with the given id on the code and returns its findings. Checks working on the preprocessed view
	 * get the plain tokens and their entities if asked for, as the code has no preprocessor directives.
	 */
	public static List<IndexFinding> runCheck(String checkId, String uniformPath, ELanguage language, String code,
			boolean withPreprocessedView) throws CheckException, ShallowParserException {
		List<IToken> preprocessedTokens = List.of();
		@Nullable List<ShallowEntity> entities = null;
		if (withPreprocessedView) {
			preprocessedTokens = ScannerUtils.getTokens(code, language, uniformPath);
			entities = ShallowParserFactory.createParser(language).parseTopLevel(preprocessedTokens);
		}
		CheckInstance instance = CheckRegistry.getInstance().instantiateCheck(checkId);
		try (CollectingContext context = new CollectingContext()) {
			context.reset(uniformPath, language, code, preprocessedTokens, entities);
			instance.initializeAndSetContext(context);
			instance.execute();
			return context.findings;
		}
	}

	/** Asserts a single finding with the given message starting in the given line. */
	public static void assertSingleFinding(List<IndexFinding> findings, String message, int line) {
		assertEquals(1, findings.size());
		assertEquals(message, findings.get(0).getMessage());
		assertEquals(line, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}
}
