/*
 * Adds a new AnalysisScopeExtension to the CDI initialization context on each configure call.
 */
package com.melnevo.core.runtime.impl.cdi;

import com.melnevo.core.cdi.CdiConfiguration;
import com.melnevo.core.cdi.CdiInitializationContext;

class AnalysisScopeCdiConfiguration implements CdiConfiguration {

	/** {@inheritDoc} */
	@Override
	public void configure(CdiInitializationContext context) {
		context.addExtension(new AnalysisScopeExtension());
	}

}
