package com.melnevo.core.cdi;

/**
 * A {@link CdiConfiguration} to register our CDI extensions. Our extensions will allow injection of classes extending
 * {@link IProjectIndex} and {@link IGlobalIndex} which allows easier reading and writing to our repository.
 */
public class IndexCdiConfiguration implements CdiConfiguration {

	@Override
	public void configure(CdiInitializationContext context) {
		// A fresh extension instance per context keeps the discovered index types from being
		// shared between containers.
		context.addExtension(new IndexProducerExtension());
	}
}
