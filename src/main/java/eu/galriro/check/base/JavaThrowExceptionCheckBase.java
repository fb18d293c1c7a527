package eu.galriro.check.base;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

/**
 * Base class for checks on the exceptions thrown in Java methods. Lambdas are parsed as methods,
 * but exceptions thrown in them are attributed to the enclosing method, so that its annotations
 * decide whether they are checked.
 */
public abstract class JavaThrowExceptionCheckBase extends ThrowExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isOwnMethod(ShallowEntity method) {
		return !ShallowParsingUtils.isLambdaMethod(method);
	}
}
