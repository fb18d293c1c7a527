package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/**
 * Runs the COBOL checks (and the OScript check) through the registry on small fixed-format programs
 * with a known fault and expects the finding at the faulty line.
 */
class CobolCheckTest {

	/** A fixed-format program (sequence area and indicator column) with two EVALUATEs and a NEXT SENTENCE. */
	private static final String PROGRAM = String.join("\n",
			"000100 IDENTIFICATION DIVISION.",
			"000200 PROGRAM-ID. DEMO.",
			"000300 PROCEDURE DIVISION.",
			"000400 MAIN-PARA.",
			"000500* EVALUATE WITHOUT OTHER",
			"000600     EVALUATE WS-STATUS",
			"000700        WHEN 1",
			"000800           DISPLAY 'ONE'",
			"000900        WHEN 2",
			"001000           DISPLAY 'TWO'",
			"001100     END-EVALUATE",
			"001200     EVALUATE WS-STATUS",
			"001300        WHEN 1 DISPLAY 'ONE'",
			"001400        WHEN OTHER CONTINUE",
			"001500     END-EVALUATE",
			"001600     IF WS-STATUS = 1",
			"001700        NEXT SENTENCE",
			"001800     END-IF",
			"001900     STOP RUN.", "");

	@Test
	void evaluateWithoutOther() throws Exception {
		assertSingleFinding(runCheck("cqse-cobol-evaluate-must-have-default", "src/DEMO.cbl", ELanguage.COBOL, PROGRAM, true),
				"`EVALUATE`/`WHEN` statements should have `OTHER` case", 6);
	}

	@Test
	void nextSentence() throws Exception {
		assertSingleFinding(runCheck("cqse-cobol-next-sentence", "src/DEMO.cbl", ELanguage.COBOL, PROGRAM, true),
				"Discouraged NEXT SENTENCE statement", 17);
	}

	@Test
	void oscriptDynamicLocalVariable() throws Exception {
		String code = "package DEMO\n\npublic object Demo inherits DEMO::Root\n\tpublic Integer fCount = 0\n"
				+ "\tpublic function Integer Run( String name )\n\t\tDynamic result = name\n\t\treturn 1\n\tend\nend\n";
		assertSingleFinding(runCheck("cqse-avoid-dynamic", "src/Demo.os", ELanguage.OSCRIPT, code, true),
				"Local variable \"result\" should not be `Dynamic`", 6);
	}
}
