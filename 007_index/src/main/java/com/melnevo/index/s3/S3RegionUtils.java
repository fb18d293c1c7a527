package com.melnevo.index.s3;

import com.amazonaws.SdkBaseException;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.config.MelnevoSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils for AWS regions
 */
final class S3RegionUtils {

	private static final List<String> CUSTOM_REGION_NAMES;
	static {
		// The log filter is installed in the static block, before any region lookup, so the SDK's
		// INFO and WARN output is already suppressed by then.
		disableAWSWarnLogs();
		// The custom region list is read once, when the class loads; later property changes are
		// not seen.
		CUSTOM_REGION_NAMES = parseCustomRegionNames(MelnevoSystemProperties.CUSTOM_AWS_REGIONS.getValue());
	}

	private S3RegionUtils() {
	}

	/**
	 * Tries to extract the AWS region from the connection related settings of the file system resource. This always
	 * returns a result and reverts to the systems default region, if no other region is found.
	 */
	public static String extractRegionFromBaseUri(String baseUri) {
		return extractRegionFromUri(baseUri, CUSTOM_REGION_NAMES);
	}

	/**
	 * Returns the {@link Region} of the machine that is currently running this program. This region is determined
	 * in the following order:
	 * <ol>
	 * <li>{@link MelnevoSystemProperties#AWS_REGION}
	 * <li>{@link Regions#getCurrentRegion()}
	 * </ol>
	 *
	 * @return the {@link Region} or an empty optional, if none could be determined.
	 */
	private static Optional<Region> getRegion() {
		try {
			// A configured region name the SDK does not recognise is ignored, and the current
			// region is tried instead.
			Optional<String> regionAsString = MelnevoSystemProperties.AWS_REGION.getValue();
			if (regionAsString.isPresent()) {
				Region region = RegionUtils.getRegion(regionAsString.get());
				if (region != null) {
					return Optional.of(region);
				}
			}
			return Optional.ofNullable(Regions.getCurrentRegion());
		} catch (SdkBaseException e) {
			// An SDK failure during the current-region lookup gives an empty result, so callers
			// fall back to the default region.
			return Optional.empty();
		}
	}

	/**
	 * Determines a default region for cases on non EC2 machines.
	 */
	private static Region getDefaultRegion() {
		return Region.getRegion(Regions.DEFAULT_REGION);
	}

	/**
	 * Suppresses the INFO and WARN logs of the AWS SDK.
	 */
	private static void disableAWSWarnLogs() {
		// The logger is set to DEBUG so that DEBUG and ERROR events still pass; the filter below
		// drops only INFO and WARN.
		Configurator.setLevel("com.amazonaws", Level.DEBUG);
		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		final LoggerConfig loggerConfig = ctx.getConfiguration().getLoggerConfig("com.amazonaws");

		loggerConfig.addFilter(new AbstractFilter() {
			@Override
			public Filter.Result filter(LogEvent event) {
				if (event.getLevel() == Level.INFO || event.getLevel() == Level.WARN) {
					return Result.DENY;
				}
				return Result.NEUTRAL;
			}
		});
		ctx.updateLoggers();
	}

	/**
	 * Tries to extract an AWS region from the given uri. If no region could be found, it returns the current region
	 * (i.e. the region in which the machine resides) or a default region, if there is no current region available.
	 */
	@VisibleForTesting
	static @NonNull String extractRegionFromUri(@NonNull String uri, @NonNull List<String> customRegionNames) {
		// This is a substring match in enum order. When one region name is contained in another,
		// the first match in the enum wins.
		for (Regions region : Regions.values()) {
			if (StringUtils.containsIgnoreCase(uri, region.getName())) {
				return Region.getRegion(region).getName();
			}
		}
		// Custom regions are checked only after no built-in region matched.
		for (String customRegion : customRegionNames) {
			if (StringUtils.containsIgnoreCase(uri, customRegion)) {
				return customRegion;
			}
		}

		// Test mode skips the machine region lookup, so results do not depend on the host.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return getDefaultRegion().getName();
		}
		return getRegion().orElse(getDefaultRegion()).getName();
	}

	/**
	 * Utility method to parse the property value of
	 * {@link com.melnevo.core.config.MelnevoSystemProperties#CUSTOM_AWS_REGIONS}.
	 */
	@VisibleForTesting
	static @NonNull List<String> parseCustomRegionNames(@Nullable String propertyValue) {
		// A null or empty property gives no custom regions.
		if (StringUtils.isEmpty(propertyValue)) {
			return Collections.emptyList();
		}

		List<String> customRegions = new ArrayList<>();

		// the value is a comma-separated list of region names
		for (String value : propertyValue.split(",")) {
			// Empty entries, for example from "a,,b", are skipped. Whitespace-only entries are
			// kept as empty strings after trimming.
			if (!StringUtils.isEmpty(value)) {
				customRegions.add(value.trim());
			}
		}

		return customRegions;
	}
}
