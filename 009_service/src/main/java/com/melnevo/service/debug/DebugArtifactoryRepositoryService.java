/*
 * Dumps stored debug text from every Artifactory archive index in the project. It scans the
 * project schema for entries whose index class is ArtifactoryArchiveIndex and opens each matching
 * store by name. It writes one block per store, with a heading and a separator line, and the
 * output is empty when no store matches.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryArchiveIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/** Dumps debugging information regarding the artifactory repository connectors in the given project. */
@Path("api/projects/{project}/debug/artifactory")
public class DebugArtifactoryRepositoryService extends DebugDumpServiceBase {

	/**
	 * @return textual debugging information collected from the artifactory repository connectors
	 */
	@GET
	@Operation(summary = "Get artifactory debug information",
			description = "Returns debug information collected from the artifactory repository connectors.", tags = {
					"Debugging"
			})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getArtifactoryDebugInformation() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		// One project can hold several such stores, one per store name, and each is opened and
		// printed separately.
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			// Matches the class name string recorded in the schema entry, not an instance, so the
			// index is opened only for matching entries.
			if (entry.getIndexClass().equals(ArtifactoryArchiveIndex.class.getName())) {
				ArtifactoryArchiveIndex artifactoryArchiveIndex =
						getProjectStorageSystem().openProjectIndex(ArtifactoryArchiveIndex.class, storeName, null);
				writer.println(storeName);
				writer.println("========================================");
				// The debug info is printed as stored, followed by a blank line that separates the
				// blocks.
				writer.println(artifactoryArchiveIndex.getStoredDebugInfo());
				writer.println();
			}
		}
	}
}
