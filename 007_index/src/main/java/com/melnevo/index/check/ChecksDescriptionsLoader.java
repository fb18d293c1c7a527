/*
 * Reads a JSON array of loading specifications from the projects-and-checks file and, for each
 * listed project, replaces the description text of the listed checks' finding types in that
 * project's findings schema. loadCheckDescriptions finds and parses the file, then passes each
 * specification to processLoadingSpecification. That method builds finding type ids from analysis
 * group and sanitized check id and asks the caller's reader for a new description.
 * saveUpdatedDescriptionsIntoSchema then rewrites those entries, keeping everything but the
 * description. Read, parse and storage errors are logged rather than thrown, so they end
 * processing without failing the caller.
 */
package com.melnevo.index.check;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Loads custom check descriptions as configured in the projects-and-checks.json file (see
 * {@link #PROJECTS_AND_CHECKS_FILE}) and inserts them into the finding type description of the respective Melnevo
 * projects.
 */
public class ChecksDescriptionsLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the file that contains the configuration for which checks descriptions shall be set for which
	 * projects.
	 */
	public static final String PROJECTS_AND_CHECKS_FILE = "projects-and-checks.json";

	/**
	 * Expected shape, e.g. [{"projects": ["p1", "p2"], "checks": [{"analysis-group": "G", "id":
	 * "C"}]}].
	 */
	private static final String PROJECTS_KEY = "projects";
	private static final String CHECKS_KEY = "checks";
	private static final String CHECK_ANALYSIS_GROUP_KEY = "analysis-group";
	private static final String CHECK_ID_KEY = "id";

	/**
	 * Override custom check descriptions as configured in a JSON file.
	 *
	 * @param jsonTextFileDescriptionReader
	 * 		Function that reads the override description for a check name, if any.
	 * @param indexLayer
	 * 		index layer
	 * @param folderForCheckJsonSpecification
	 * 		folder where the JSON specification is located
	 */
	public static void loadCheckDescriptions(Function<String, Optional<String>> jsonTextFileDescriptionReader,
			IndexLayer indexLayer, File folderForCheckJsonSpecification) {
		// A config file found through the installation takes precedence; the given folder is only
		// a fallback, and if neither has the file the method returns without logging.
		File projectsAndChecksFile = MelnevoInstallationUtils.locateConfigFile(PROJECTS_AND_CHECKS_FILE).orElse(null);
		if (projectsAndChecksFile == null) {
			projectsAndChecksFile = new File(folderForCheckJsonSpecification, PROJECTS_AND_CHECKS_FILE);
			if (!projectsAndChecksFile.exists()) {
				return;
			}
		}

		LOGGER.info("Found projects and checks JSON file: " + projectsAndChecksFile.getAbsolutePath());
		try {
			String fileJsonContents = FileSystemUtils.readFileUTF8(projectsAndChecksFile);
			// The top-level JSON must be an array of specifications; an object or scalar fails the
			// checked cast.
			ArrayNode loadingSpecifications = CCSMAssert
					.checkedCast(JsonUtils.deserializeFromJson(fileJsonContents), ArrayNode.class);
			Iterator<JsonNode> loadingSpecificationsIt = loadingSpecifications.elements();
			while (loadingSpecificationsIt.hasNext()) {
				processLoadingSpecification(jsonTextFileDescriptionReader, indexLayer, loadingSpecificationsIt.next());
			}
		} catch (JsonSerializationException | IOException | StorageException e) {
			// Catching here means one failing specification or project also skips all later ones.
			LOGGER.error("Could not process json override specs: " + e);
		}
	}

	private static void processLoadingSpecification(Function<String, Optional<String>> readCheckDescription,
			IndexLayer indexLayer, JsonNode loadSpecificationNode) throws StorageException {
		Iterator<JsonNode> projectsNodeIt = loadSpecificationNode.get(PROJECTS_KEY).elements();
		while (projectsNodeIt.hasNext()) {
			String projectId = projectsNodeIt.next().asText();
			CommitResolvingStorageSystem projectStorageSystem = indexLayer
					.openProjectStorageSystem(new PublicProjectId(projectId));

			// The checks are re-read for every project, so each project gets the same checks and
			// the reader runs again per project.
			Iterator<JsonNode> checksNodeIt = loadSpecificationNode.get(CHECKS_KEY).elements();
			List<String> checkTypeIds = new ArrayList<>();

			List<String> newDescriptions = new ArrayList<>();
			while (checksNodeIt.hasNext()) {
				JsonNode checkNode = checksNodeIt.next();
				String analysisGroup = checkNode.get(CHECK_ANALYSIS_GROUP_KEY).asText();
				// The check id may contain characters that are not valid in file names, these are replaced via
				// toValidFileName.
				String checkName = FileSystemUtils.toValidFileName(checkNode.get(CHECK_ID_KEY).asText());
				// Uses the sanitized name, so the type id and the reader both see the
				// file-name-safe form of the check id.
				String typeId = IndexFinding.makeFindingTypeId(analysisGroup, checkName);
				// Type ids and descriptions must stay aligned by index.
				readCheckDescription.apply(checkName).ifPresent(description -> {
					checkTypeIds.add(typeId);
					newDescriptions.add(description);
				});
			}

			// Runs even when no check yielded a description, with two empty lists.
			saveUpdatedDescriptionsIntoSchema(projectStorageSystem, checkTypeIds, newDescriptions);
		}
	}

	private static void saveUpdatedDescriptionsIntoSchema(CommitResolvingStorageSystem projectStorageSystem,
			List<String> checkTypeIds, List<String> newDescriptions) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
				null);
		// The loop below relies on this list matching checkTypeIds position by position; its size
		// bounds the loop.
		List<FindingTypeDescription> oldFindingTypeDescriptions = findingsSchemaIndex
				.getFindingTypeDescriptions(checkTypeIds);

		PairList<String, FindingTypeDescription> newFindingTypeDescriptions = new PairList<>();
		for (int i = 0; i < oldFindingTypeDescriptions.size(); i++) {
			FindingTypeDescription oldFindingTypeDescription = oldFindingTypeDescriptions.get(i);

			// Only the description text changes; name and tool are taken from the stored entry.
			FindingTypeDescription newFindingTypeDescription = new FindingTypeDescription(
					oldFindingTypeDescription.getName(), newDescriptions.get(i),
					oldFindingTypeDescription.getTool());

			// Property descriptions are copied over so the rewrite does not drop them.
			oldFindingTypeDescription.getPropertyDescriptions()
					.forEach(newFindingTypeDescription::setPropertyDescription);

			newFindingTypeDescriptions.add(Pair.createPair(checkTypeIds.get(i), newFindingTypeDescription));
		}
		// All updated descriptions of one project are written in a single call.
		findingsSchemaIndex.setFindingTypeDescriptions(newFindingTypeDescriptions);
	}
}
