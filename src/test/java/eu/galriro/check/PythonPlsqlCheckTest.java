package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/**
 * Runs a Python and a PL/SQL check through the registry on small files with a known fault, which
 * the checks only find through the entities of the Python and PL/SQL shallow parsers, and expects
 * the findings at the faulty lines.
 */
class PythonPlsqlCheckTest {

	/**
	 * The old raise syntax in the one-line body of an "except" within a method is found; the one in
	 * the string literal is not.
	 */
	@Test
	void pythonOldRaiseSyntax() throws Exception {
		String code = """
				import os

				class Loader:
				    def load(self, path):
				        try:
				            return os.stat(path)
				        except OSError: raise IOError, "cannot load"

				    def text(self):
				        return "raise A, b"
				""";
		assertSingleFinding(runCheck("cqse-raising-exceptions-compatibility-python3", "src/loader.py",
				ELanguage.PYTHON, code), "Raising exceptions is used in an incompatible way", 7);
	}

	/**
	 * The update nested in an IF within a FOR loop of a package procedure is found; the insert after
	 * the loop is not.
	 */
	@Test
	void plsqlRepetitiveDml() throws Exception {
		String code = """
				CREATE OR REPLACE PACKAGE BODY emp_pkg AS
				  PROCEDURE raise_all IS
				  BEGIN
				    FOR r IN (SELECT id, sal FROM emp) LOOP
				      IF r.sal < 1000 THEN
				        UPDATE emp SET sal = sal * 2 WHERE id = r.id;
				      END IF;
				    END LOOP;
				    INSERT INTO audit_log VALUES ('raised');
				  END raise_all;
				END emp_pkg;
				/
				""";
		assertSingleFinding(runCheck("cqse-avoid-repetitive-dml", "src/emp_pkg.pkb", ELanguage.PLSQL, code),
				"Avoid repetitive DML operations inside loops. Use `BULK COLLECT` or `FORALL` instead.", 6);
	}
}
