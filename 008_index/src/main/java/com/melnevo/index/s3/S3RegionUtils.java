package com.melnevo.index.s3;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.config.MelnevoSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

final class S3RegionUtils {

	private static final List<String> CUSTOM_REGION_NAMES;

	static {
		// Runs before the custom regions are parsed, so any AWS logging during that step is
		// already quieted.
		disableAWSWarnLogs();
		// Custom region names are fixed at class load; later property changes are not seen.
		CUSTOM_REGION_NAMES = parseCustomRegionNames(MelnevoSystemProperties.CUSTOM_AWS_REGIONS.getValue());
	}

	/**
	 * Extracts the AWS S3 region from the given base URI by checking whether the URI
	 * contains the name of a known AWS region or of a custom region. See
	 * {@link Region#regions()} for valid AWS regions.
	 */
	public static Region extractRegionFromBaseUri(String baseUri) {
		return extractRegionFromUri(baseUri, CUSTOM_REGION_NAMES);
	}

	/**
	 * Determines the region from the AWS region system property or, if that is not
	 * set, using {@link DefaultAwsRegionProviderChain}. Returns an empty optional if
	 * no region is found.
	 */
	private static Optional<Region> getRegion() {
		// If the default region chain cannot find a region, the SDK throws an exception, which is
		// turned into an empty result.
		try {
			Optional<String> awsRegionProperty = MelnevoSystemProperties.AWS_REGION.getValue();
			return awsRegionProperty.map(Region::of)
					.or(() -> Optional.ofNullable(DefaultAwsRegionProviderChain.builder().build().getRegion())); // NOSONAR
		} catch (SdkException e) {
			return Optional.empty();
		}
	}

	private static Region getDefaultRegion() {
		return Region.US_WEST_2;
	}

	/**
	 * Sets log level of software.amazon to ERROR to disable WARN logs which are printed
	 * to console during AWS function invocations, unless a logger is already configured
	 * for software.amazon.
	 */
	private static void disableAWSWarnLogs() {
		// getLoggerConfig returns the closest parent config, so a name equal to software.amazon
		// means a logger was configured explicitly and is left alone.
		LoggerContext context = (LoggerContext) (Object) LogManager.getContext(false);
		LoggerConfig loggerConfig = context.getConfiguration().getLoggerConfig("software.amazon");
		if (loggerConfig.getName().equals("software.amazon")) {
			return;
		}
		Configurator.setLevel("software.amazon", Level.ERROR);
	}

	@VisibleForTesting
	/* package */ static @NonNull Region extractRegionFromUri(@NonNull String uri,
			@NonNull List<String> customRegionNames) {
		// Matching is by substring, so the first region in SDK order whose id appears anywhere in
		// the URI wins, before any custom name is tried.
		for (Region region : Region.regions()) {
			if (StringUtils.containsIgnoreCase(uri, region.id())) {
				return region;
			}
		}
		for (String customRegionName : customRegionNames) {
			if (StringUtils.containsIgnoreCase(uri, customRegionName)) {
				return Region.of(customRegionName);
			}
		}

		// Test mode skips environment lookups so results do not depend on the machine's AWS setup.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			return getDefaultRegion();
		}

		// Order: AWS region property, then the SDK default chain, then us-west-2.
		return getRegion().orElse(getDefaultRegion());
	}

	/**
	 * Parses the given, comma-separated list of custom region names and returns a list
	 * of
	 * all names stripped of the surrounding whitespaces.
	 */
	@VisibleForTesting
	/* package */ static @NonNull List<String> parseCustomRegionNames(@Nullable String customAwsRegionProperty) {
		if (StringUtils.isEmpty(customAwsRegionProperty)) {
			return Collections.emptyList();
		}

		List<String> customRegionNames = new ArrayList<>();
		// For example, "a, ,b" gives ["a", "", "b"]; a whitespace-only entry is not empty before
		// trimming, so it adds an empty name.
		for (String regionName : customAwsRegionProperty.split(",")) {
			if (!StringUtils.isEmpty(regionName)) {
				customRegionNames.add(regionName.trim());
			}
		}
		return customRegionNames;
	}

	private S3RegionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
