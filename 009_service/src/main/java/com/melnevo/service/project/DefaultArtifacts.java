package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.service.dashboard.DashboardTemplateService;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Seeds global indexes with default artifacts loaded from classpath resources, and only when the
 * target index holds nothing yet.
 */
public final class DefaultArtifacts {

	/** Default dashboard template */
	private static final String DEFAULT_DASHBOARD_TEMPLATE = "dashboard-templates/Overview Dashboard.tstemplate";

	/**
	 * Set.of gives no iteration order, so the order in which templates are saved is unspecified.
	 */
	private final static Set<String> DEFAULT_DASHBOARD_TEMPLATES = Set.of(
			DEFAULT_DASHBOARD_TEMPLATE,
			"dashboard-templates/Code-and-Test-Quality-Trend-Overview.tstemplate"
	);

	private final static Set<String> DEFAULT_THRESHOLD_PROFILES = Set.of(
			"thresholds/Code-and-Test-Quality-Overview.tsthresholds"
	);

	/**
	 * Loads the {@link #DEFAULT_DASHBOARD_TEMPLATES} from the classpath and stores them in
	 * {@link DashboardTemplateIndex} (only if that index is empty).
	 */
	public static void loadDefaultDashboardTemplates(GlobalStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		// The index counts as empty only when it holds no dashboard templates at all, so one
		// existing template suppresses all defaults.
		createDefaultArtifacts(schemaAwareGlobalPartition, DashboardTemplateIndex.class,
				index -> index.getAllDashboardTemplates().isEmpty(),
				DEFAULT_DASHBOARD_TEMPLATES,
				(index, resource) -> {
					try {
						DashboardTemplateService.saveDashboardTemplate(resource.getContent(), index, false);
					} catch (MigrationException e) {
						// Wrapped so that the creator satisfies the StorageException-only contract
						// of createDefaultArtifacts.
						throw new StorageException(e);
					}
				});
	}

	/**
	 * Loads the {@link #DEFAULT_THRESHOLD_PROFILES} from the classpath and stores them in
	 * {@link MetricThresholdConfigurationIndex} (only if that index is empty).
	 */
	public static void loadDefaultThresholdProfiles(GlobalStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		createDefaultArtifacts(schemaAwareGlobalPartition, MetricThresholdConfigurationIndex.class,
				index -> index.getAllThresholdConfigurations().isEmpty(),
				DEFAULT_THRESHOLD_PROFILES,
				(index, resource) -> {
					try {
						// Threshold resources are passed on as UTF-8 bytes, so the resource text
						// must round-trip through that encoding.
						MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(resource.getContent()
										.getBytes(StandardCharsets.UTF_8), index, null, true,
								schemaAwareGlobalPartition);
					} catch (MigrationException e) {
						throw new StorageException(e);
					}
				});
	}

	/**
	 * Tries to load default resources from {@link Resource}s with given classpath {@code resourceNames} and pass them
	 * to {@code creator} (which is supposed to then create actual artifacts in an index of type
	 * {@code T}).
	 *
	 * @param targetIndexClass The index to store the new artifacts in.
	 * @param emptyCheck       A {@link PredicateWithException} that returns {@code true} if the given
	 *                         {@link IGlobalIndex} is considered empty (i.e. default artifacts should be generated for
	 *                         it).
	 * @param resourceNames    The {@link Resource}s from the classpath to load the default
	 *                         artifacts from.
	 * @param creator          The {@link BiConsumerWithException BiConsumer} that processes the given
	 *                         {@link Resource} and creates the actual artifact.
	 */
	private static <T extends IGlobalIndex> void createDefaultArtifacts(GlobalStorageSystem schemaAwareGlobalPartition,
																		Class<T> targetIndexClass,
																		PredicateWithException<T, StorageException> emptyCheck,
																		Set<String> resourceNames,
																		BiConsumerWithException<T, Resource, StorageException> creator)
			throws StorageException {

		T targetIndex = schemaAwareGlobalPartition.openGlobalIndex(targetIndexClass);

		// The empty check runs once, before any artifact is created. A failure partway through
		// leaves the artifacts created so far, and the next run skips all defaults because the
		// index is no longer empty.
		if (!emptyCheck.test(targetIndex)) {
			return;
		}
		// The sneaky consumer rethrows the checked StorageException out of forEach unchanged, so
		// the first failing resource stops the remaining ones.
		loadDefaultArtifactResources(resourceNames).forEach(CollectionUtils.asSneakyConsumer(
				resource -> {
					try {
						creator.accept(targetIndex, resource);
					} catch (StorageException e) {
						// Rewrapped so that the message names the resource that failed.
						throw new StorageException("Could not create default resource: " + resource.getAbsolutePath(),
								e);
					}
				}));

	}

	/**
	 * Tries to load the default resources at the given locations or an empty stream if the access to artifacts
	 * from {@link DefaultArtifacts} on the classpath is disabled.
	 *
	 * @param resourcePaths the relative locations to the resources (must be on the classpath).
	 * @return stream of default resources.
	 * @throws IllegalArgumentException in case any of the resources could not be found in the classpath.
	 */
	private static Stream<Resource> loadDefaultArtifactResources(Set<String> resourcePaths) {
		// When the toggle is enabled, nothing is created, and no resource is checked for existence
		// either.
		if (EFeatureToggle.DISABLE_DEFAULT_ANALYSIS_PROFILES_CREATION.isEnabled()) {
			return Stream.of();
		}
		// The stream is lazy, so a missing resource throws IllegalArgumentException only when it
		// is reached during forEach, after earlier resources may already have been stored.
		return resourcePaths.stream().map((resourcePath) -> {
					if (!Resource.exists(DefaultArtifacts.class, resourcePath)) {
						throw new IllegalArgumentException("Could not find the resource " + resourcePath);
					}
					return Resource.of(DefaultArtifacts.class, resourcePath);
				}
		);
	}
}
