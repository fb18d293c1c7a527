/*
 * Binds the generic badge option descriptor to critical change badges. Parsing reads JSON into a
 * CriticalChangeBadgesConfiguration, and the default value is a configuration with no entries.
 */
package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgeConfigurationOptionDescriptorBase;

import java.lang.reflect.Field;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Form option descriptor for merge-request critical change badge configuration. */
public class CriticalChangeBadgeConfigurationOptionDescriptor
		extends BadgeConfigurationOptionDescriptorBase<CriticalChangeBadgesConfiguration> {

	private static final long serialVersionUID = 1L;

	public CriticalChangeBadgeConfigurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	public @NonNull CriticalChangeBadgesConfiguration initBadgeConfiguration() {
		// The no-argument constructor leaves the badge list empty, so the default reports
		// isEnabled as false.
		return new CriticalChangeBadgesConfiguration();
	}

	@Override
	public Class<CriticalChangeBadgesConfiguration> getBadgesConfigurationClass() {
		// The base class uses this class as the target type when deserializing the option's JSON.
		return CriticalChangeBadgesConfiguration.class;
	}
}
