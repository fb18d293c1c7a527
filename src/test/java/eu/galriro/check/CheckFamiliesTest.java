/*
 * Each test writes a small source with one faulty construct and runs a registry check by id
 * through CheckTestUtils.runCheck. It then asserts exactly one finding, with the given message,
 * starting on the expected 1-based line. Only the JavaScript test asks for the preprocessed view.
 * The other tests pass an empty preprocessed token list and null entities.
 */
package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/**
 * Runs one real check per language family through the registry on a small file with a known fault
 * and expects the finding at the faulty line.
 */
class CheckFamiliesTest {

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
		// Passing true makes runCheck scan the code and parse its top-level shallow entities, so
		// the check gets real tokens and entities instead of an empty list and null.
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

	@Test
	void xmlHardCodedIpAddress() throws Exception {
		String code = "<config>\n  <server name=\"main\" host=\"10.0.0.1\"/>\n</config>\n";
		assertSingleFinding(runCheck("cqse-avoid-hard-coded-ip-adress-in-config-file", "src/app.config.xml",
				ELanguage.XML, code, false), "Hard Coded IP Address in Config File", 2);
	}
}
