package com.melnevo.core.cdi;

import com.melnevo.core.spi.IMelnevoService;

import org.atteo.classindex.IndexSubclasses;

/**
 * An SPI to configure the {@link CdiInitializationContext}.
 */
@IndexSubclasses
public interface CdiConfiguration extends IMelnevoService {

	/**
	 * Applies the configuration on the given context.
	 */
	void configure(CdiInitializationContext context);
}
