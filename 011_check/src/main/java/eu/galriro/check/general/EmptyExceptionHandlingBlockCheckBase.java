package eu.galriro.check.general;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/** Base class for empty exception handling blocks ({@code try}, {@code catch}, {@code finally}). */
public abstract class EmptyExceptionHandlingBlockCheckBase extends EmptyBlockCheckBase {

	/** @see EmptyBlockCheckBase#shouldReport(List, ShallowEntity) */
	public abstract Set<String> getSubtypesToReport();

	@Override
	protected boolean shouldReport(List<IToken> fileTokens, ShallowEntity entity) {
		// Any entity type whose subtype is listed qualifies; the base class still requires braces
		// with nothing between them.
		return getSubtypesToReport().contains(entity.getSubtype());
	}

	@Override
	protected String constructMessage(ShallowEntity entity) {
		// The entity is never null here, unlike the null tolerance of the general check's message.
		return "Empty " + entity.getSubtype() + " block";
	}

}
