package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Runs SQLScript checks through the registry on a small procedure with known faults and expects the
 * findings at the faulty lines.
 */
class SqlScriptCheckTest {

	/** A procedure with a nested non-trivial sub-query, a cursor and dynamic SQL. */
	private static final String PROCEDURE = """
			CREATE PROCEDURE get_orders (IN min_amount INT) LANGUAGE SQLSCRIPT AS
			BEGIN
				DECLARE CURSOR c_orders FOR SELECT id FROM orders;
				SELECT id FROM orders WHERE customer IN (SELECT id FROM customers WHERE amount > :min_amount);
				EXEC 'DELETE FROM log';
			END;
			""";

	/** Runs the check with the given id on the procedure and returns its findings. */
	private static List<IndexFinding> runCheck(String checkId) throws CheckException, ShallowParserException {
		return CheckTestUtils.runCheck(checkId, "src/get_orders.hdbprocedure", ELanguage.SQLSCRIPT, PROCEDURE);
	}

	@Test
	void nonTrivialSubQuery() throws Exception {
		assertSingleFinding(runCheck("cqse-non-trivial-sub-query"), "Non-trivial subquery", 4);
	}

	@Test
	void cursor() throws Exception {
		assertSingleFinding(runCheck("cqse-avoid-cursor"), "Usage of cursor 'c_orders'", 3);
	}

	@Test
	void dynamicSql() throws Exception {
		assertSingleFinding(runCheck("cqse-avoid-dynamic-sql"), "Usage of Dynamic SQL by 'EXEC'", 5);
	}

	@Test
	void languageDefinitionPresent() throws Exception {
		assertEquals(List.of(), runCheck("cqse-missing-language-definition"));
	}
}
