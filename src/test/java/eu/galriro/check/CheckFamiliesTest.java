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
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Runs one real check per language family through the registry on a small file with a known fault
 * and expects the finding at the faulty line.
 */
class CheckFamiliesTest {

	/** A context collecting the findings of the check run on it. */
	private static class CollectingContext extends TokenElementContextBase implements ICheckContext {

		private final List<IndexFinding> findings = new ArrayList<>();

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

	/**
	 * Runs the check with the given id on the code and returns its findings. Checks working on the
	 * preprocessed view get the plain tokens and their entities, as the code has no preprocessor
	 * directives.
	 */
	private static List<IndexFinding> runCheck(String checkId, String uniformPath, ELanguage language, String code,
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
	private static void assertSingleFinding(List<IndexFinding> findings, String message, int line) {
		assertEquals(1, findings.size());
		assertEquals(message, findings.get(0).getMessage());
		assertEquals(line, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}

	@Test
	void javaVarKeyword() throws Exception {
		String code = "class A {\n\tvoid run() {\n\t\tvar count = 1;\n\t}\n}\n";
		assertSingleFinding(runCheck("cqse-java-avoid-var-keyword", "src/A.java", ELanguage.JAVA, code, false),
				"The `var` keyword should not be used", 3);
	}

	@Test
	void cppNamespaceImport() throws Exception {
		String code = "#include <string>\n\nusing namespace std;\n\nint main() {\n\treturn 0;\n}\n";
		assertSingleFinding(runCheck("cqse-namespace-import", "src/main.cpp", ELanguage.CPP, code, false),
				"Do not import `std` as a whole", 3);
	}

	@Test
	void csDynamicKeyword() throws Exception {
		String code = "class A\n{\n\tint count;\n\tdynamic Get()\n\t{\n\t\treturn null;\n\t}\n}\n";
		assertSingleFinding(runCheck("cqse-dynamic-keyword", "src/A.cs", ELanguage.CS, code, false),
				"Avoid `dynamic` on Get", 4);
	}

	@Test
	void javaScriptAssignmentToItself() throws Exception {
		String code = "function f(x) {\n\tvar y = 1;\n\tx = x;\n\treturn x + y;\n}\n";
		assertSingleFinding(runCheck("cqse-avoid-variable-assignment-to-itself", "src/f.js", ELanguage.JAVASCRIPT,
				code, true), "`x` is assigned to itself", 3);
	}

	@Test
	void abapBreakpoint() throws Exception {
		String code = "REPORT zdemo.\n\nWRITE 'a'.\nBREAK-POINT AT NEXT APPLICATION STATEMENT.\n";
		assertSingleFinding(runCheck("cqse-no-breakpoint", "src/zdemo.abap", ELanguage.ABAP, code, false),
				"Coded breakpoints should not be used", 4);
	}

	@Test
	void matlabSwitchWithoutOtherwise() throws Exception {
		String code = "x = 1;\nswitch x\n  case 1\n    disp(x);\nend\n";
		assertSingleFinding(runCheck("cqse-no-switch-without-otherwise", "src/f.m", ELanguage.MATLAB, code, false),
				"A switch statement should include the otherwise condition", 2);
	}
}
