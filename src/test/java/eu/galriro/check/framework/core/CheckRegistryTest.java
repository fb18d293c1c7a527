/*
 * A small token check, annotated with @Check, carries one @CheckOption field. The registry exposes
 * its id, readable name, class name and option metadata. The Registry tests read that metadata.
 * The Execution tests instantiate the check by id and run it through a CollectingContext on fixed
 * Java code. runCheck needs the order reset, initializeAndSetContext, execute, and options set on
 * an instance before this change what it reports.
 */
package eu.galriro.check.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.CheckTestUtils.CollectingContext;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

/** Tests the registry, the check instance and the token element context with a small check. */
class CheckRegistryTest {

	/** Java code calling a forbidden method in line 3. */
	private static final String CODE = "class A {\n\tvoid run() {\n\t\tSystem.exit(1);\n\t}\n}\n";

	/** Reports each call of a method with the configured name. */
	@Check(id = "test-forbidden-call", name = "Forbidden call", groupName = "Test", languages = ELanguage.JAVA)
	public static class ForbiddenCallCheck extends CheckImplementationBase {

		/**
		 * The field initializer "exit" becomes the option's default value and String its type, as
		 * findsCheckWithOption asserts; setOption replaces the value for one instance.
		 */
		@CheckOption(name = "Forbidden method", description = "Name of the forbidden method.")
		private String forbiddenMethod = "exit";

		@Override
		public void execute() throws CheckException {
			List<IToken> tokens = context.getTokens(getCodeViewOption());
			// The loop starts at 1 because each candidate needs its preceding token. A match needs
			// the configured name with "." directly before it, so `System.exit` matches but a bare
			// `exit` does not.
			for (int i = 1; i < tokens.size(); i++) {
				if (tokens.get(i).getText().equals(forbiddenMethod) && tokens.get(i - 1).getText().equals(".")) {
					// The location is built for the method-name token alone, so the finding starts
					// at the offset of "exit", not at `System`.
					buildFinding("Call of " + forbiddenMethod, buildLocation().forToken(tokens.get(i))).createAndStore();
				}
			}
		}
	}

	private static List<IndexFinding> runCheck(CheckInstance instance) throws CheckException {
		try (CollectingContext context = new CollectingContext()) {
			// The context gets CODE with no preprocessed tokens and null entities; it must be
			// reset before the instance is bound to it and executed.
			context.reset("src/A.java", ELanguage.JAVA, CODE, List.of(), null);
			instance.initializeAndSetContext(context);
			instance.execute();
			// Findings are collected in the context's list during execute, so the list returned
			// after the context closes holds them.
			return context.findings;
		}
	}

	/** Finding the check and its option. */
	@Nested
	class Registry {

		@Test
		void findsCheckWithOption() {
			CheckInfo info = CheckRegistry.getInstance().getCheckInfo("test-forbidden-call");
			assertEquals("Forbidden call", info.getReadableName());
			assertEquals(ForbiddenCallCheck.class.getName(), info.getCheckClassName());
			// The default comes from the field initializer, without running the check.
			assertEquals("exit", info.getOptions().get("Forbidden method").getDefaultValue());
			assertEquals(String.class, info.getOptions().get("Forbidden method").getType());
		}
	}

	/** Running the check on a file. */
	@Nested
	class Execution {

		@Test
		void reportsCallAtItsLine() throws CheckException {
			List<IndexFinding> findings = runCheck(
					CheckRegistry.getInstance().instantiateCheck("test-forbidden-call"));
			assertEquals(1, findings.size());
			assertEquals("Call of exit", findings.get(0).getMessage());
			TextRegionLocation location = (TextRegionLocation) findings.get(0).getLocation();
			assertEquals(3, location.getRawStartLine());
			assertEquals(CODE.indexOf("exit"), location.getRawStartOffset());
		}

		@Test
		void usesConfiguredOption() throws CheckException {
			CheckInstance instance = CheckRegistry.getInstance().instantiateCheck("test-forbidden-call");
			// With "gc" no token in CODE follows a "." with that text, so the run yields no
			// finding.
			instance.setOption("Forbidden method", "gc");
			assertEquals(0, runCheck(instance).size());
		}
	}
}
