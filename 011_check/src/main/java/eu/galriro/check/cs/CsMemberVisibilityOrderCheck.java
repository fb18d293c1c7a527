package eu.galriro.check.cs;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

/**
 * Checks if the visibility of all members in classes, unions, namespaces and structs is correctly sorted.
 * The default sorting rule is: Public, protected, internal and private.
 */
@Check(id = "cqse-cs-member-visibility-order", languages = ELanguage.CS, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CsMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	@Override
	protected List<ETokenType> getOrderedModifier() {
		// The position in this list gives the expected order, so reordering it changes which
		// members get a finding.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.PRIVATE);
	}

	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		 ETokenType type = super.getAccessModifierFromMember(member);
		 // A member with no access modifier is treated as private, which is the C# default for
		 // class members.
		 if(type == null) {
			 return ETokenType.PRIVATE;
		 }
		 return type;
	}

}
