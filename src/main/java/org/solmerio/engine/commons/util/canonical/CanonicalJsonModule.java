package org.solmerio.engine.commons.util.canonical;

import com.fasterxml.jackson.databind.module.SimpleModule;

/** Jackson module that sorts the collections of bean properties annotated with {@link CanonicalJson}. */
public class CanonicalJsonModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CanonicalJsonModule() {
		super(CanonicalJsonModule.class.getSimpleName());
		setSerializerModifier(new OrderingBeanSerializerModifier());
	}
}
