package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/**
 * Runs the checks for unused private members of C-like languages through the registry on small
 * files with a used and an unused member and expects a single finding for the unused one.
 */
class CLikeUnusedMembersCheckTest {

	@Test
	void csUnusedPrivateMethod() throws Exception {
		String code = """
				class A
				{
					private int Used(int x) { return x; }
					private void Unused() { }
					public int Run() { return Used(1); }
				}
				""";
		assertSingleFinding(runCheck("cqse-cs-avoid-unused-private-methods", "src/A.cs", ELanguage.CS, code),
				"Private method `Unused` is never used", 4);
	}

	@Test
	void javaUnusedPrivateField() throws Exception {
		String code = """
				class A {
					private int used = 1;
					private int unused = 2;
					int get() {
						return used;
					}
				}
				""";
		assertSingleFinding(runCheck("cqse-java-avoid-unused-private-fields", "src/A.java", ELanguage.JAVA, code),
				"Private field `unused` is never read", 3);
	}
}
