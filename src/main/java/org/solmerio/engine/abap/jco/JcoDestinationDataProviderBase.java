package org.solmerio.engine.abap.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base class of the JCo destination data providers: keeps the JCo properties (host, client, logon data, ...) per
 * destination name, as the subclass sets them, and hands them to JCo when it asks for a destination.
 */
public abstract class JcoDestinationDataProviderBase implements DestinationDataProvider {

	/** The properties by destination name. */
	private final Map<String, Properties> propertiesByDestination = new HashMap<>();

	/** Returns a copy of the properties of the given destination, or null if no property was set for it. */
	@Override
	public synchronized Properties getDestinationProperties(String destinationName) {
		Properties properties = propertiesByDestination.get(destinationName);
		if (properties == null) {
			return null;
		}
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	/** Sets the given JCo property of the destination; a null value removes the property. */
	protected synchronized void setProperty(String destinationName, String key, String value) {
		if (value == null) {
			removeProperty(destinationName, key);
			return;
		}
		propertiesByDestination.computeIfAbsent(destinationName, name -> new Properties()).setProperty(key, value);
	}

	/** Removes the given JCo property of the destination. */
	protected synchronized void removeProperty(String destinationName, String key) {
		Properties properties = propertiesByDestination.get(destinationName);
		if (properties != null) {
			properties.remove(key);
		}
	}
}
