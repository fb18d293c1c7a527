package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that types overriding the equality method also override the hash code
 * method, and vice versa. The methods of a type are selected by
 * {@link #getMethodSelector(String)}.
 */
public abstract class HashCodeAndEqualsCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity type : select("//TYPE")) {
			boolean hasEquals = !select(type, getMethodSelector(getEqualsName())).isEmpty();
			boolean hasHashCode = !select(type, getMethodSelector(getHashCodeName())).isEmpty();
			if (hasEquals && !hasHashCode) {
				reportMissing(type, getEqualsName(), getHashCodeName());
			} else if (hasHashCode && !hasEquals && createFindingForMissingEquals(type)) {
				reportMissing(type, getHashCodeName(), getEqualsName());
			}
		}
	}

	private void reportMissing(ShallowEntity type, String presentMethod, String missingMethod) {
		buildFinding("Type `" + type.getName() + "` overrides `" + presentMethod + "` but not `" + missingMethod + "`",
				buildLocation().forEntityFirstLine(type)).createAndStore();
	}

	/** Returns the name of the equality method. */
	protected abstract String getEqualsName();

	/** Returns the name of the hash code method. */
	protected abstract String getHashCodeName();

	/**
	 * Returns the XPath expression, relative to a type, selecting the type's overriding methods
	 * with the given name.
	 */
	protected abstract String getMethodSelector(String name);

	/**
	 * Returns whether a type overriding the hash code method but not the equality method is
	 * reported. By default it is.
	 */
	protected boolean createFindingForMissingEquals(ShallowEntity entity) {
		return true;
	}
}
