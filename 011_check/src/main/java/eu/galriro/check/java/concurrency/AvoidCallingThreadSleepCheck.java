/*
 * Flags calls to Thread.sleep in Java sources by handing the shared unwanted-method-call check
 * exactly one method name to look for.
 */
package eu.galriro.check.java.concurrency;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Set;

/** Check that avoids calling Thread#sleep */
@Check(id = "cqse-avoid-calling-thread-sleep", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidCallingThreadSleepCheck extends UnwantedMethodCallsCheckBase {

	/** {@inheritDoc} */
	@Override
	protected Set<String> getUnwantedMethods() {
		// Collections.singleton returns an immutable one-element set, so the base class gets just
		// this name and cannot add to it.
		return Collections.singleton("Thread.sleep");
	}
}
