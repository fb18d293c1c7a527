package org.solmerio.engine.commons.util;

/**
 * Jackson serialization views (see {@link com.fasterxml.jackson.annotation.JsonView}) that select which properties of
 * an object are written for a specific use.
 */
public class SerializationViews {

	private SerializationViews() {
		// only nested view classes
	}

	/**
	 * View used when objects are serialized for comparing the configuration of two instances. Properties in this view
	 * are written in a form that does not depend on the order of lists, e.g. as maps keyed by name.
	 */
	public static class InstanceComparisonView {
		// marker class
	}
}
