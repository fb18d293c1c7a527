/*
 * Lists, for each .slx model in the project at the requested commit, the blocks that point to
 * other Simulink files. The GET loads the models through a LazyModelLoader over the
 * BinaryElementIndex. For each model, extractReferencesForModel collects block references via
 * buildReferencesFromModelToModel, and the result is rendered as plain text. SubSystem blocks
 * become MODEL_FILE references named by their ReferencedSubsystem parameter; Reference blocks
 * become BLOCK_IN_LIBRARY references named by their SourceBlock parameter.
 */
package com.melnevo.service.debug.simulink;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Relations/references from Simulink files to other Simulink files (e.g., references from models to library blocks).
 * All .slx model files are loaded and their subsystem and library reference blocks are listed per model.
 */
@Path("api/projects/{project}/debug/simulink-file-references")
public class DebugSimulinkFileReferencesService extends ApiBase {

	/**
	 * Returns references to other simulink files
	 *
	 * @throws StorageException if project index cannot be read
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Operation(summary = "Get Simulink File References", description = "Returns references from simulink files to other simulink files (e.g., references from models to library blocks)", tags = {
			"Debugging",
			"Simulink" })
	public String getResolvedSimulinkOutputDataTypes(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+
					"(in milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		BinaryElementIndex index =
				getProjectStorageSystem().openProjectIndex(BinaryElementIndex.class, determineHistoryOption(commit));

		LazyModelLoader modelLoader = new LazyModelLoader(index);
		List<SimulinkModel> models = new ArrayList<>();
		// Only paths ending in .slx are loaded; elements of any other file type are skipped.
		for (String uniformPath : index.getAllElements()) {
			if (!uniformPath.endsWith(".slx")) {
				continue;
			}
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			// An empty Optional from the loader drops the model, so files that cannot be loaded do
			// not appear in the output.
			if (model.isPresent()) {
				models.add(model.get());
			}
		}

		// Keyed by model uniform path; a HashMap has no defined iteration order, so models print
		// in arbitrary order, and a repeated path would keep only the last list.
		Map<String, List<SimulinkFileReference>> references = new HashMap<>();

		for (SimulinkModel model : models) {
			references.put(model.getUniformPath(), extractReferencesForModel(model));
		}

		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, List<SimulinkFileReference>> referencesinFile : references.entrySet()) {
			// Each model prints its path on its own line, then one indented line per reference,
			// e.g. "    Top/Sub -> BLOCK_IN_LIBRARY lib/Gain \n"; the type prints as the enum
			// constant name, not its storageKey, and each line ends with a space before the
			// newline.
			sb.append(referencesinFile.getKey()).append("\n");
			for (SimulinkFileReference reference : referencesinFile.getValue()) {
				sb.append("    ").append(reference.referenceSourceBlockQualifiedName).append(" -> ")
						.append(reference.value.type).append(" ").append(reference.value.name).append(" ").append("\n");
			}

		}
		return sb.toString();
	}

	private @NonNull List<SimulinkFileReference> extractReferencesForModel(SimulinkModel model) {
		String uniformPath = model.getUniformPath();
		List<SimulinkFileReference> references = new ArrayList<>();

		references.addAll(buildReferencesFromModelToModel(uniformPath, model));
		return references;
	}

	private static List<SimulinkFileReference> buildReferencesFromModelToModel(String originUniformPath,
			SimulinkModel originModel) {
		List<SimulinkFileReference> references = new ArrayList<>();
		// Blocks are visited depth-first, and each SubSystem or Reference block yields at most one
		// record.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(originModel, false, false)) {
			if (block.isOfType("SubSystem")) {
				String sourceFileId = block.getParameter("ReferencedSubsystem");

				references.add(
						new SimulinkFileReference(originUniformPath,
								block.buildQualifiedName(),
								new ReferencedItem(ReferencedItem.EReferencedItemType.MODEL_FILE, sourceFileId)));
			} else if (block.isOfType("Reference")) {
				String sourceBlockId = block.getParameter("SourceBlock");
				// Reference blocks without a SourceBlock parameter produce no record.
				if (sourceBlockId == null) {
					continue;
				}
				// The Java literal matches the three characters backslash, backslash, n, and each
				// such sequence in the SourceBlock value becomes a single space.
				sourceBlockId = sourceBlockId.replace("\\\\n", " ");

				references.add(new SimulinkFileReference(originUniformPath, block.buildQualifiedName(),
						new ReferencedItem(ReferencedItem.EReferencedItemType.BLOCK_IN_LIBRARY, sourceBlockId)));
			}
		}
		return references;
	}

	/**
	 * One found reference: the model it sits in, the qualified name of the referencing block, and
	 * the referenced target; only the last two are printed.
	 */
	private record SimulinkFileReference(String referenceSourceUniformPath,
										 String referenceSourceBlockQualifiedName,
										 ReferencedItem value) {
	}

	private record ReferencedItem(ReferencedItem.EReferencedItemType type, String name) {
		/**
		 * MODEL_FILE comes from SubSystem blocks, BLOCK_IN_LIBRARY from Reference blocks.
		 */
		private enum EReferencedItemType {
			BLOCK_IN_LIBRARY("LIB_BLOCK:"),
			MODEL_FILE("MODEL_NAME:");

			private final String storageKey;

			EReferencedItemType(String storageKey) {
				this.storageKey = storageKey;
			}
		}
	}
}
