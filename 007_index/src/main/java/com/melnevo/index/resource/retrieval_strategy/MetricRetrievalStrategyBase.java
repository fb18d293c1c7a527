package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Base class for {@link IMetricRetrievalStrategy} implementations. */
public class MetricRetrievalStrategyBase {

	/** The project to retrieve metrics for. */
	protected final ProjectStorageSystem projectStorageSystem;
	/** The global storage system. */
	protected final GlobalStorageSystem globalStorageSystem;
	/** The user that requested the metric data. */
	protected final User currentUser;
	/** Retrieves {@link MetricDirectorySchema}s. */
	protected final IMetricSchemaRetriever schemaRetriever;

	public MetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser, IMetricSchemaRetriever schemaRetriever) {
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.currentUser = currentUser;
		this.schemaRetriever = schemaRetriever;
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/** Converts the given uniform path to a form usable for metric lookups. */
	protected static String stripPath(UniformPath uniformPath) {
		// Only a trailing slash is removed, so a directory path and its slash-less form hit the
		// same metric entry.
		return StringUtils.stripSuffix(uniformPath.toString(), "/");
	}

	/** Ensure that the given list <code>uniformPathPrefixes</code> is neither null nor empty. */
	protected static void ensureNotNullOrEmpty(List<String> uniformPathPrefixes) {
		// Null and empty are both rejected; the error is logged first and then thrown as an
		// AssertionError, which ordinary exception handlers do not catch.
		if (uniformPathPrefixes == null || uniformPathPrefixes.isEmpty()) {
			LOGGER.error("No uniform path prefixes to retrieve metric entries provided");
			throw new AssertionError("The list of uniform path prefixes to obtain metric entries must not be empty.");
		}
	}

}
