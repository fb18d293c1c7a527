/*
 * Supplies the C# method names and selectors to HashCodeAndEqualsCheckBase, which performs the
 * actual Equals/GetHashCode pairing.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.HashCodeAndEqualsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * C# version of the check for overriding <code>Equals</code> together with <code>GetHashCode</code>.
 */
@Check(id = "cqse-override-get-hash-code-on-overriding-equals", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class OverrideGetHashCodeOnOverridingEqualsCheck extends HashCodeAndEqualsCheckBase {

	@Override
	protected String getEqualsName() {
		return "Equals";
	}

	@Override
	protected String getHashCodeName() {
		return "GetHashCode";
	}

	@Override
	protected String getMethodSelector(String name) {
		// For Equals the selector is a union: any method named Equals inside a record type, or any
		// method named Equals declared with override elsewhere.
		if (name.equals(getEqualsName())) {
			// record always implements Equals so we can't provide an "override" hint. 
			return "/TYPE[subtype('record')]/METHOD[subtype('method') and name-matches('" + name + "')] | " +
					"METHOD[subtype('method') and name-matches('" + name + "') and modifiers('override')]";
		}
		// GetHashCode counts only when it is declared with the override modifier.
		return "METHOD[subtype('method') and name-matches('" + name + "') and modifiers('override')]";
	}

	@Override
	protected boolean createFindingForMissingEquals(ShallowEntity entity) {
		// Records are never reported for a missing Equals, matching the selector above.
		return !"record".equals(entity.getSubtype());
	}
}
