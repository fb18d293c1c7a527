package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for checks that the members of types are ordered by visibility, as given by
 * {@link #getOrderedModifier()}. A member is reported if a member with a modifier later in the
 * order precedes it in its type.
 */
public abstract class MemberVisibilityOrderCheckBase extends CheckImplementationBase {

	/** The access modifiers in their expected order. */
	protected final List<ETokenType> MODIFIER_ORDER = getOrderedModifier();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity type : select(getClassEntitiesXPath())) {
			checkMemberOrder(type);
		}
	}

	/** Reports the members of the type that come after a member with a later modifier. */
	private void checkMemberOrder(ShallowEntity type) throws CheckException {
		@Nullable ETokenType latestModifier = null;
		for (ShallowEntity member : select(type, getMemberXPathSelection())) {
			ETokenType modifier = getAccessModifierFromMember(member);
			if (modifier == null || !MODIFIER_ORDER.contains(modifier)) {
				continue;
			}
			if (latestModifier != null && MODIFIER_ORDER.indexOf(modifier) < MODIFIER_ORDER.indexOf(latestModifier)) {
				Optional<String> message = getFindingsMessage(new Pair<>(modifier, member), latestModifier);
				if (message.isPresent()) {
					buildFinding(message.get(), buildLocation().forEntityFirstLine(member)).createAndStore();
				}
			} else {
				latestModifier = modifier;
			}
		}
	}

	/** Returns the access modifiers in their expected order. */
	protected abstract List<ETokenType> getOrderedModifier();

	/** Returns the XPath expression selecting the types whose members are checked. */
	protected String getClassEntitiesXPath() {
		return "//TYPE";
	}

	/** Returns the XPath expression selecting the members of a type, relative to the type. */
	protected String getMemberXPathSelection() {
		return "./METHOD | ./ATTRIBUTE | ./TYPE";
	}

	/**
	 * Returns the access modifier of the member: the first of its header tokens that is one of the
	 * {@link #MODIFIER_ORDER ordered modifiers}, or {@code null} if there is none.
	 */
	protected @Nullable ETokenType getAccessModifierFromMember(ShallowEntity member) {
		for (IToken token : member.ownStartTokens()) {
			if (MODIFIER_ORDER.contains(token.getType())) {
				return token.getType();
			}
		}
		return null;
	}

	/**
	 * Returns the message of the finding for the given member (with its modifier) that comes after
	 * a member with the given modifier, or an empty optional if no finding is created.
	 */
	protected Optional<String> getFindingsMessage(Pair<ETokenType, ShallowEntity> member,
			ETokenType precedingModifier) {
		return Optional.of("Member `" + member.getSecond().getName() + "` with visibility `"
				+ member.getFirst().name().toLowerCase(Locale.ROOT) + "` should not be after `"
				+ precedingModifier.name().toLowerCase(Locale.ROOT) + "` members. Expected order: "
				+ getOrderString(MODIFIER_ORDER));
	}

	/** Returns the given modifiers in lower case, separated by commas, e.g. "public, private". */
	protected static String getOrderString(List<ETokenType> modifiers) {
		return modifiers.stream().map(modifier -> modifier.name().toLowerCase(Locale.ROOT))
				.collect(Collectors.joining(", "));
	}
}
