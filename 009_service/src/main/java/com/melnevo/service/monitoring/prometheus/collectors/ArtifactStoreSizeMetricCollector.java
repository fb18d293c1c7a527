/*
 * Publishes a Prometheus gauge of artifact-store byte sizes, computed fresh each time the gauge's
 * callback runs. The callback first hands a per-project function to the base class's
 * doForAllProjects helper. That function reads the index named for "external-analysis-data". It
 * then hands a per-connector function to doForAllConnectors, which reads the index named for each
 * S3 connector's identifier. Each non-null result becomes three samples labelled with project,
 * connector and size type.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Collects the size in bytes (total, used and garbage) of the artifact store
 * (see {@link S3ArchiveIndex}) for each S3 repository connector and for the
 * <code>external-analysis-data</code> repository.
 */
public class ArtifactStoreSizeMetricCollector extends IndexCallbackMetricsProviderBase {

	/**
	 * Registering in the constructor means the gauge exists once the collector is built.
	 */
	public ArtifactStoreSizeMetricCollector() {
		// The label names here are matched by position to the values passed in each cb.call, so
		// their order must stay project, connector, type.
		GaugeWithCallback.builder().name("artifact_storage_size").labelNames("project", "connector", "type")
				.unit(Unit.BYTES).help("Size of artifacts stored in the artifact store.").callback(this::collectMetricsForProject)
				.register();
	}

	/**
	 * Both passes write into the same callback, so one scrape carries external-analysis-data
	 * samples and connector samples side by side.
	 */
	private void collectMetricsForProject(GaugeWithCallback.Callback cb) {
		doForAllProjects(ArtifactStoreSizeMetricCollector::collectArtifactStoreMetricsForExternalStorageBackend,
				(projectId, artifactSizesByRepoIdentifier) -> {
					// The connector label reuses the same fixed name from which the index name is
					// built below.
					consumeArtifactSizes(projectId, "external-analysis-data", artifactSizesByRepoIdentifier, cb);
				});
		doForAllConnectors(ArtifactStoreSizeMetricCollector::collectArtifactStoreMetricsForConnector,
				(projectAndConnector, artifactSizes) -> {
					// The pair's first element is the project id and its second is the connector
					// identifier used as the label.
					consumeArtifactSizes(projectAndConnector.getFirst(), projectAndConnector.getSecond(),
							artifactSizes, cb);
				});
	}

	private static void consumeArtifactSizes(PublicProjectId projectId, String connectorIdentifier,
											 ArtifactSizes artifactSizes, GaugeWithCallback.Callback cb) {
		// A null result means no store applies, so no samples are emitted rather than zeros.
		if (artifactSizes == null) {
			return;
		}
		// The analyzed size is reported under the type "used". For example, sizes 100, 70 and 30
		// yield samples total=100, used=70 and garbage=30.
		cb.call(artifactSizes.totalSize(), projectId.projectId, connectorIdentifier, "total");
		cb.call(artifactSizes.analyzedSize(), projectId.projectId, connectorIdentifier, "used");
		cb.call(artifactSizes.garbageSize(), projectId.projectId, connectorIdentifier, "garbage");
	}

	/**
	 * Collects the {@link #reportMetricFromArchiveIndex}, unless the {@link ProjectConfiguration} from the
	 * {@link ProjectStorageSystem} exists and has no
	 * {@link ProjectConfiguration#getExternalStorageBackend() external-storage-backend}.
	 */
	private static @Nullable ArtifactSizes collectArtifactStoreMetricsForExternalStorageBackend(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		// A missing configuration does not skip the project; the index is still opened and read.
		if (projectConfiguration != null && projectConfiguration.getExternalStorageBackend() == null) {
			return null;
		}

		S3ArchiveIndex s3ArchiveIndex = projectStorageSystem
				.openProjectIndex(S3ArchiveIndex.class,
						S3ArchiveIndex.createIndexName("external-analysis-data"), null);
		return reportMetricFromArchiveIndex(s3ArchiveIndex);
	}

	/**
	 * Collects the {@link #reportMetricFromArchiveIndex}, but only for S3 connectors.
	 */
	private static @Nullable ArtifactSizes collectArtifactStoreMetricsForConnector(
			IndexCallbackMetricsProviderBase.ProjectConnectorCallbackInfo callbackInfo) throws StorageException {
		// Non-S3 connectors yield null, which the consumer then skips.
		if (!callbackInfo.connector().isRepositoryType(ERepositoryConnector.S3)) {
			return null;
		}
		return handleS3Connector(callbackInfo);
	}

	private static ArtifactSizes handleS3Connector(ProjectConnectorCallbackInfo callbackInfo)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = callbackInfo.projectStorageSystem();
		ConnectorConfiguration connectorConfig = callbackInfo.connector();

		// The index name comes from the connector identifier, the same value that labels its
		// samples.
		S3ArchiveIndex s3ArchiveIndex = projectStorageSystem
				.openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorConfig.getIdentifier()), null);
		return reportMetricFromArchiveIndex(s3ArchiveIndex);
	}

	private static ArtifactSizes reportMetricFromArchiveIndex(S3ArchiveIndex s3ArchiveIndex)
			throws StorageException {
		// Missing sizes become 0, so an opened index always produces three samples, even when it
		// has recorded nothing.
		long totalArtifactStoreSize = Objects.requireNonNullElse(s3ArchiveIndex.getTotalArtifactStoreSize(), 0L);
		long analyzedArtifactStoreSize = Objects.requireNonNullElse(s3ArchiveIndex.getAnalyzedArtifactStoreSize(), 0L);
		long garbageArtifactStoreSize =
				Objects.requireNonNullElse(s3ArchiveIndex.getGarbageArtifactStoreContentSize(), 0L);
		return new ArtifactSizes(totalArtifactStoreSize, analyzedArtifactStoreSize, garbageArtifactStoreSize);
	}

	/**
	 * The component order is total, analyzed, garbage, matching the constructor call that builds
	 * it.
	 */
	private record ArtifactSizes(long totalSize, long analyzedSize, long garbageSize) {
	}
}
