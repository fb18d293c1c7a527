package eu.galriro.check.cpp;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Runs a check working on the clang AST through the registry on a small C file with a known fault
 * and expects the finding at the faulty expression.
 */
class ClangChecksTest {

	@Test
	void operandsOfDifferentEssentialTypeCategories() throws Exception {
		String code = "#include <stdint.h>\n\nint32_t mix(uint16_t count, int32_t offset, float scale) {\n"
				+ "\tint32_t sum = offset + (int32_t) count;\n\tif (scale > 1.0f + scale) {\n\t\treturn sum;\n\t}\n"
				+ "\treturn count + offset;\n}\n";
		List<IndexFinding> findings = runCheck(
				"cqse-operands-of-binary-operator-must-have-same-essential-type-category", "src/mix.c", ELanguage.C,
				code);
		assertSingleFinding(findings, "Operands in binary arithmetic expression `count + offset` have different "
				+ "essential type categories _unsigned_ and _signed_", 8);
		TextRegionLocation location = (TextRegionLocation) findings.get(0).getLocation();
		assertEquals("count + offset", code.substring(location.getRawStartOffset(), location.getRawEndOffset() + 1));
	}
}
