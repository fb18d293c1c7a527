package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.ResourceServiceUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Basic implementation of {@link IMetricRetrievalStrategy} based on indices. */
public abstract class IndexMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether only hidden metrics should be retrieved by this strategy. */
	protected final boolean onlyHidden;

	protected IndexMetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, IMetricSchemaRetriever schemaRetriever,
			boolean onlyHidden) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever);
		this.onlyHidden = onlyHidden;
	}

	/**
	 * The index to read follows the hidden flag, so directory entries and the schema from
	 * getMetricDirectorySchema always come from the same side, hidden or public.
	 */
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		if (onlyHidden) {
			return projectStorageSystem.openProjectIndex(HiddenMetricDirectoryIndex.class, historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyAccessOption);
	}

	@Override
	public final MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		return getMetricDirectorySchemaEntry(getMetricDirectorySchema(), metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The schema is read with the unbranched form of the access option, while the entry itself
		// is read with the original option, branch included.
		MetricDirectorySchema schema = getMetricDirectorySchema(
				historyAccessOption.cloneToUnbranchedAccessOption());
		return getDirectMetricDirectoryEntry(openMetricDirectoryIndex(historyAccessOption), schema,
				stripPath(uniformPath), historyAccessOption);
	}

	@Override
	public boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// Only checks presence; unlike getMetricDirectoryEntry it loads no schema and does not
		// adjust schema entries.
		return hasDirectMetricDirectoryEntry(openMetricDirectoryIndex(historyAccessOption), stripPath(uniformPath), historyAccessOption);
	}

	/** Builds a trend for the given metric resource. */
	protected List<TrendIndexBase.TrendEntry<Object[]>> extractTrend(MetricTrendIndex trendIndex,
			UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Commits come newest first; the trend index is handed exactly this list, so its order and
		// first-parent filtering decide which points appear in the trend.
		List<ParentedCommitDescriptor> relevantCommits = getTrendRelevantCommits(start, end);
		return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
	}

	/**
	 * Returns a list of {@link ParentedCommitDescriptor}s (in descending order),
	 * which are relevant for trend extraction.
	 */
	protected List<ParentedCommitDescriptor> getTrendRelevantCommits(CommitDescriptor start, CommitDescriptor end) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		// this is the end we want to fetch the history from. it may differ from
		// the given end if there is no actual commit at the given end date
		CommitDescriptor realEnd = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(end, start.getTimestamp()).orElse(end);

		// Follows only first parents from realEnd back to start, so commits reached only through
		// merged-in branches are left out.
		return commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd, start.getTimestamp());
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes, HistoryAccessOption historyAccessOption) throws StorageException {
		// Fails with an AssertionError rather than returning an empty list, so callers must supply
		// at least one prefix.
		ensureNotNullOrEmpty(uniformPathPrefixes);

		MetricDirectoryIndexBase metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);
		return metricDirectoryIndex.getMetricDirectoryEntriesForUniformPathPrefixes(uniformPathPrefixes);
	}

	/**
	 * Trend extraction is only available for the public metric index; call this before building a
	 * trend when the hidden flag may be set.
	 */
	protected void verifyNotHiddenForTrend() {
		if (onlyHidden) {
			throw new UnsupportedOperationException("Trend is only available for non-hidden metrics");
		}
	}

	/**
	 * Tries to find the {@link MetricDirectorySchemaEntry} for a given metric. Returns null if the specified metric is
	 * not in the schema.
	 */
	protected static MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(MetricDirectorySchema metricSchema,
			String metricName) {
		// A value position of -1 means the metric is not in the schema; any other value is used
		// directly as the entry index.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return null;
		}

		return metricSchema.getEntry(valuePosition);
	}

	/**
	 * Gets the metric directory entry for the given uniform path and fills in the entries of the given
	 * {@link MetricDirectorySchema}.
	 */
	private static MetricDirectoryEntry getDirectMetricDirectoryEntry(MetricDirectoryIndexBase index,
			MetricDirectorySchema schema, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A null access option yields null here without touching the index.
		if (historyAccessOption == null) {
			return null;
		}

		MetricDirectoryEntry entry = index.getMetricDirectoryEntry(uniformPath);
		if (entry == null) {
			// An empty path produces no warning, so a missing entry for the root goes unlogged
			// while a missing entry for any other path is logged.
			if (!StringUtils.isEmpty(uniformPath)) {
				LOGGER.warn("No entry metric directory entry found for: " + uniformPath);
			}
			return entry;
		}

		// Fill the proper MetricDirectorySchemaEntries into the
		// MetricDirectoryEntry.
		ResourceServiceUtils.adjustSchemaEntries(schema, entry);

		return entry;
	}

	private static boolean hasDirectMetricDirectoryEntry(MetricDirectoryIndexBase index, String uniformPath, @Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		// Mirrors getDirectMetricDirectoryEntry: a null access option counts as no entry.
		if (historyAccessOption == null) {
			return false;
		}

		return index.getMetricDirectoryEntry(uniformPath) != null;
	}

	/**
	 * Gets the {@link MetricDirectorySchema} for the unbranched form of the given access option.
	 */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		// Branch information is dropped, so every branch of one history access sees the same
		// schema.
		HistoryAccessOption unbranched = historyAccess.cloneToUnbranchedAccessOption();
		if (onlyHidden) {
			return schemaRetriever.getHiddenMetricSchema(unbranched);
		}
		return schemaRetriever.getPublicMetricSchema(unbranched);
	}

	/**
	 * Gets the {@link MetricDirectorySchema} for HEAD of this project.
	 */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		if (onlyHidden) {
			return schemaRetriever.getHiddenMetricSchema();
		}
		return schemaRetriever.getPublicMetricSchema();
	}

}
