package eu.galriro.check.framework.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Additional named properties (e.g. a measured length) a check attaches to a finding. */
public class FindingPropertyList {

	/** The properties by name, in the order they were added. */
	private final Map<String, Object> properties = new LinkedHashMap<>();

	/** Returns a list holding the single given property. */
	public static FindingPropertyList singleton(String name, Object value) {
		FindingPropertyList list = new FindingPropertyList();
		list.addProperty(name, value);
		return list;
	}

	/** Adds (or replaces) the property of the given name. */
	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Returns the properties by name, in the order they were added. */
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}
}
