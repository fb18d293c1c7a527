/*
 * Adapts the shared member-visibility-order check to C++. It supplies the XPath that selects
 * classes and structs and the XPath that selects their public, protected and private sections. It
 * also maps each section to its access-modifier token, defines the expected order (public, then
 * protected, then private) and builds the finding text.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Checks for the order of the access modifiers for the members of a class or
 * struct in C++.
 */
@Check(id = "cqse-cpp-member-visibility-order", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// The preprocessed filtered view is used, so access sections are seen as they appear after
		// preprocessing.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ETokenType> getOrderedModifier() {
		// The position in this list sets the expected rank; for example, a protected section that
		// follows a private one is out of order.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PRIVATE);
	}

	@Override
	protected String getClassEntitiesXPath() {
		// Only TYPE entities with subtype class or struct are inspected; types with any other
		// subtype are not checked.
		return "//TYPE[subtype('class') or subtype('struct')]";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMemberXPathSelection() {
		// The leading "./" selects only direct children, so the sections of a nested class are
		// handled when that class itself matches.
		return "./META[subtype('public') | subtype('protected') | subtype('private')]";
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> getFindingsMessage(Pair<ETokenType, ShallowEntity> member,
			ETokenType precedingModifier) {
		// For a PROTECTED member after a PRIVATE one, this yields "`protected` access modifier
		// should not be after `private`. Expected order: " followed by
		// getOrderString(MODIFIER_ORDER).
		return Optional.of("`" + member.getFirst().toString().toLowerCase() + "` access modifier should not be after `"
				+ precedingModifier.toString().toLowerCase() + "`. Expected order: " + getOrderString(MODIFIER_ORDER));
	}

	/** {@inheritDoc} */
	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		// The subtype text is matched to the enum name without regard to case, so "public" maps to
		// PUBLIC; the member XPath only admits these three subtypes.
		return EnumUtils.valueOfIgnoreCase(ETokenType.class, member.getSubtype());
	}
}
