/*
 * Reports statements in test methods of test classes that call `sleep` on a receiver spelled
 * `Thread`. `initialize` compiles the class-name option, and `execute` walks every type entity
 * whose name matches it. For each matching class, methods whose annotations resolve to known test
 * annotations are kept, and their statements are scanned for `. identifier (` token sequences.
 * `initialize` must run before `execute` so the compiled pattern exists. `execute` must set the
 * resolver before `isTestAnnotation` reads it.
 */
package eu.galriro.check.java;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.util.CheckForTestUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@value #CHECK_NAME}
 */
@Check(id = "cqse-avoid-calling-thread-sleep-in-tests",
		languages = {ELanguage.JAVA},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class AvoidCallingThreadSleepInTestsCheck extends CheckImplementationBase {

	private static final String CHECK_NAME = "Avoid calling `Thread.sleep` inside test methods";

	/**
	 * Resolves annotation names against the imports of the file.
	 */
	private JavaImportSensitiveTypeResolver typeResolver;
	private static final String THREAD_CLASS_NAME = "Thread";
	private static final String SLEEP_METHOD_NAME = "sleep";

	@CheckOption(name = "Avoid calling `Thread.sleep` inside test methods: Test class name pattern",
			description = "The naming pattern for test classes. " +
					"Default is \".*Test$\".")
	private String testClassNamePattern = ".*Test$";

	/** Stores compiled version of {@link #testClassNamePattern}. */
	private Pattern testClassNamePatternCompiled;

	@Override
	public void initialize() throws CheckException {
		super.initialize();

		// Compiled once per check run; `matches()` later needs the whole class name to fit, so
		// with the default `FooTest` qualifies but `FooTests` does not.
		testClassNamePatternCompiled = Pattern.compile(testClassNamePattern);
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return super.getCodeViewOption();
	}

	@Override
	public void execute() throws CheckException {
		// Built from the root entity of the current file, so annotation names resolve against that
		// file's imports.
		typeResolver = new JavaImportSensitiveTypeResolver(this.context.getRootEntity(this.getCodeViewOption()));

		// Check all classes that match `testClassNamePattern`.
		List<ShallowEntity> types =
				ShallowEntityTraversalUtils.listEntitiesOfType(
						this.context.getAbstractSyntaxTree(this.getCodeViewOption()), TYPE);

		for (ShallowEntity type : types) {
			// Unnamed types are skipped because the matcher cannot take a null name.
			if (type.getName() != null && this.testClassNamePatternCompiled.matcher(type.getName()).matches()) {
				this.processEntity(type);
			}
		}
	}

	private void processEntity(ShallowEntity classEntity) throws CheckException {
		// Create a list of all test methods inside the class scanned for.
		List<ShallowEntity> testMethods = classEntity.getChildrenOfType(METHOD).stream().
				filter(entity -> isTestMethod(entity)).collect(Collectors.toList());

		// Process each statement inside the test methods.
		for (ShallowEntity testMethod : testMethods) {
			List<ShallowEntity> statements = testMethod.getChildrenOfType(STATEMENT);

			for (ShallowEntity statement : statements) {
				// The method name is passed only to appear in the finding message.
				this.processCandidateStatement(statement, testMethod.getName());
			}
		}
	}

	private void processCandidateStatement(ShallowEntity statement, String methodName) {
		List<IToken> tokens = statement.ownStartTokens();
		// finds sequences '.', identifier, '('.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, DOT, IDENTIFIER, LPAREN);

		// Each index points at the dot, so the caller sits one token earlier and the method name
		// one token later; for `Thread . sleep (` the index is 1.
		for (int index : indices) {
			// guard for array out of bounds access
			if (index < 1) {
				// Index 0 means the statement starts with the dot, leaving no caller token to
				// read.
				continue;
			}

			IToken callerToken = tokens.get(index - 1);
			IToken methodNameToken = tokens.get(index + 1);

			// Matching is on token text only, so `java.lang.Thread.sleep(...)` also matches
			// because `Thread` directly precedes the last dot.
			if (callerToken.getText().equals(THREAD_CLASS_NAME) && methodNameToken.getText().equals(SLEEP_METHOD_NAME)) {
				// Findings are per occurrence at the statement location, so two calls in one
				// statement give two findings at the same place.
				buildFinding("`Thread.sleep` called inside test method `" + methodName + "`",
						buildLocation().forEntity(statement)).createAndStore();
			}
		}
	}

	/**
	 * Returns true if the annotations of the method mark it as a test
	 * method. Also ensures the entity passed is a method.
	 */
	private boolean isTestMethod(ShallowEntity method) {
		CCSMAssert.isTrue(method.getType() == METHOD, "Expected method entity, but got other.");

		return CLikeLanguageFeatureParserBase.getAnnotations(method).stream()
				.anyMatch(this::isTestAnnotation);
	}

	/**
	 * Returns true if the annotation indicates a test method.
	 */
	private boolean isTestAnnotation(ShallowEntity annotation) {
		CCSMAssert.isTrue(annotation.getSubtype().equals("annotation"), "Expected annotation entity, but got other.");

		String annotationName = annotation.getName();

		if (annotationName == null) {
			return false;
		}

		// The simple-name lookup is a first filter; the resolver then checks the name against the
		// qualified test annotation names, so a same-named annotation from another import is
		// rejected.
		if (CheckForTestUtils.TEST_ANNOTATION_SIMPLE_NAMES.contains(annotationName)) {
			return typeResolver.typeIsOf(
					annotationName,
					CheckForTestUtils.TEST_ANNOTATION_QUALIFIED_NAMES);
		}
		// Annotations whose simple name is not a known test annotation never mark a test method.
		return false;
	}
}
