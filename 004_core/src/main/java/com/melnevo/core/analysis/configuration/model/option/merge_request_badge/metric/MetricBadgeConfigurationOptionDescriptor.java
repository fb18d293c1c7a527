package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgeConfigurationOptionDescriptorBase;

import java.lang.reflect.Field;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Option descriptor for metric badges configurations. */
public class MetricBadgeConfigurationOptionDescriptor
		extends BadgeConfigurationOptionDescriptorBase<MetricBadgesConfiguration> {

	private static final long serialVersionUID = 1;

	/**
	 * Creates a new descriptor from a {@link ConfigExposed} annotation and the reflected {@link Field} the option
	 * belongs to.
	 */
	public MetricBadgeConfigurationOptionDescriptor(ConfigExposed annotation,
													Field field) {
		super(annotation, field);
	}

	/**
	 * Returns a new, never-null configuration that serves as the starting value for this option;
	 * each call builds a separate instance.
	 */
	@Override
	public @NonNull MetricBadgesConfiguration initBadgeConfiguration() {
		return new MetricBadgesConfiguration();
	}

	/**
	 * Returns the concrete class so the base descriptor can handle this badge type without knowing
	 * its element type at runtime.
	 */
	@Override
	public Class<MetricBadgesConfiguration> getBadgesConfigurationClass() {
		return MetricBadgesConfiguration.class;
	}
}
