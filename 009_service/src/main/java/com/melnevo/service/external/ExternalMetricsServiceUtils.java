/*
 * Checks external metric schema entries before they are accepted. One method rejects the first
 * entry with invalid identifiers as a bad request. Another logs a warning for each new metric ID
 * that already names a metric partition. To learn which IDs are in use, it builds a throwaway
 * profile spanning every language and the always-available tools, creates a dummy project from it
 * and reads that project's metric schema.
 */
package com.melnevo.service.external;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class to handle external metric partition service functionality.
 */
public class ExternalMetricsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Log a warning when the metric schema entry IDs are already in use.
	 */
	public static void warnIfMetricSchemaEntryIdAlreadyInUse(List<MetricSchemaChangeEntry> schemaEntries,
			GlobalStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		// Only warns, so duplicate IDs do not stop the caller; a failure while building the dummy
		// project still surfaces as an internal server error from the helper.
		for (String metricId : findExistingMetricSchemaEntriesWithGivenIds(schemaEntries, globalStorageSystem)) {
			LOGGER.warn(
					"The given metric ID '" + metricId + "' is already in use. Metric IDs can only be used once.");
		}
	}

	/**
	 * Validate all identifiers in the metric schema entries.
	 *
	 * @param schemaEntries the list of metric schema entries to validate
	 * @throws BadRequestException if any identifier is invalid
	 */
	public static void validateIdentifiersInMetricSchemaEntries(List<MetricSchemaChangeEntry> schemaEntries) {
		// Stops at the first entry with a problem, so a later invalid entry is reported only once
		// the earlier one passes; an empty list passes silently.
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			Optional<String> errorMessage = entry.validateIdentifiers();
			if (errorMessage.isPresent()) {
				throw new BadRequestException("Invalid external metric entry. " + errorMessage.get());
			}
		}
	}

	/**
	 * Finds those metric schema entries that are already in use in the global schema, even though their metric IDs
	 * were given to this item. The idea is to prevent double usage of external metric IDs.
	 */
	private static Set<String> findExistingMetricSchemaEntriesWithGivenIds(List<MetricSchemaChangeEntry> schemaEntries,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The set drops repeated IDs from the input, so an ID given twice is reported at most
		// once.
		Set<String> newMetricIds = new HashSet<>(CollectionUtils.map(schemaEntries,
																	 MetricSchemaChangeEntry::getMetricId));
		try {
			Set<EAnalysisTool> externalTools = EAnalysisTool.getAlwaysAvailableTools();
			EnumSet<ELanguage> allLanguages = EnumSet.allOf(ELanguage.class);

			// The profile and the configuration template cover the same languages and tools.
			// Quality indicators and global options are filled from that template before the dummy
			// project is created from the profile.
			AnalysisProfile analysisProfile = new AnalysisProfile("dummy", allLanguages, externalTools);

			ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
					allLanguages, externalTools, globalStorageSystem);
			AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
			AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);

			ProjectStorageSystem projectPartition = GlobalMetricSchemaService.createDummyProject(analysisProfile,
																								globalStorageSystem);
			MetricSchemaIndex metricSchemaIndex = projectPartition.openProjectIndex(MetricSchemaIndex.class,
					"metric-schema", HistoryAccessOption.readHeadUnbranched());

			// Only index-backed metric sources expose a metric partition. An ID counts as in use
			// when a partition with exactly that name exists in the dummy project's schema.
			return metricSchemaIndex.getMetricSources().stream()
					.filter(s -> s instanceof IndexMetricSource)
					.map(s -> ((IndexMetricSource) s).getMetricPartition()).filter(newMetricIds::contains)
					.collect(Collectors.toSet());
		} catch (ProjectConfigurationException | TriggerCompilationException | IOException e) {
			// Checked configuration, trigger-compilation and IO failures become an HTTP 500 that
			// keeps the original cause.
			throw new InternalServerErrorException(
					"Internal error when checking if the given metric id is already in use: " + e.getMessage(), e);
		}
	}
}
