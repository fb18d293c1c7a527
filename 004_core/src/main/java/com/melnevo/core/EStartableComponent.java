package com.melnevo.core;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Components which can be started. */
public enum EStartableComponent {
	/** Component for worker-related tasks. */
	WORKER,

	/** Component for server-related tasks. */
	SERVICE_SERVER;

	/**
	 * Comma-separated list of component names, matched case-insensitively after trimming, for
	 * example "worker, service_server".
	 */
	private static final String PROPERTY_NAME = "com.melnevo.started-components";

	/**
	 * Read once at class initialization, so changes to the property after this enum is first used
	 * have no effect.
	 */
	private static final Set<EStartableComponent> STARTED_COMPONENTS = fromSystemProperty();

	/** Read components that should be started from the system properties */
	private static Set<EStartableComponent> fromSystemProperty() {
		String components = System.getProperty(PROPERTY_NAME);
		// A missing or empty property starts every component.
		if (StringUtils.isEmpty(components)) {
			return EnumSet.allOf(EStartableComponent.class);
		}

		Set<EStartableComponent> componentsToStart = EnumSet.noneOf(EStartableComponent.class);
		for (String part : components.split(",")) {
			EStartableComponent value = EnumUtils.valueOfIgnoreCase(EStartableComponent.class, part.trim());
			if (value == null) {
				// Any unknown name fails class initialization rather than being silently dropped.
				throw new RuntimeException("Unknown startable component: " + part);
			}
			componentsToStart.add(value);
		}
		return componentsToStart;
	}

	/** Returns whether this component is enabled for this instance. */
	public boolean isEnabled() {
		return STARTED_COMPONENTS.contains(this);
	}

	/** Returns whether we are running in cloud mode, i.e., only worker or only service are started. */
	public static boolean isCloudMode() {
		// True whenever at least one of the two components is disabled.
		return !EStartableComponent.SERVICE_SERVER.isEnabled() || !EStartableComponent.WORKER.isEnabled();
	}

}
