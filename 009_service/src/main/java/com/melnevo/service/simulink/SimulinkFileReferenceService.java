package com.melnevo.service.simulink;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.simulink.simulink.phases.ReferencedItem;
import eu.galriro.check.simulink.simulink.phases.SimulinkFileReference;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Returns the referenced Simulink model files
 */
@Path("api/projects/{project}/simulink/file-references/{uniformPath: .*}")
public class SimulinkFileReferenceService extends ApiBase {

	/** The parameter describing the qualified Simulink block name. */
	public static final String QUALIFIED_NAME_PARAMETER_NAME = "qualifiedName";

	@VisibleForTesting
	private static final String QUALIFIED_NAME_PARAMETER_DESCRIPTION = "The qualified name of the relevant Simulink block "
																	   + "of the reference. "
																	   + "For subsystem or model references, this is the source block. "
																	   + "For library block references, this is the target block.";

	/** The parameter for requesting inverse references. */
	public static final String INVERSE_PARAMETER_NAME = "inverse";

	@VisibleForTesting
	private static final String INVERSE_PARAMETER_DESCRIPTION = "If this is set to true, the inverse references for the file "
																+ "identified by the uniform path are returned.";

	/** Handles URL requests to get a list of Simulink model file references. */
	@GET
	@Operation(summary = "Get Simulink file references", description = "Returns a list of Simulink file "
																	   + "references for a source element.", tags = {
			"Simulink" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<SimulinkFileReferenceDependency> getSimulinkFileReferenceDependencies(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = QUALIFIED_NAME_PARAMETER_DESCRIPTION) @QueryParam(QUALIFIED_NAME_PARAMETER_NAME) String qualifiedName,
			@Parameter(description = INVERSE_PARAMETER_DESCRIPTION) @QueryParam(INVERSE_PARAMETER_NAME) boolean inverse,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Both indexes are opened with the same history option, so the references and the model
		// paths come from the same commit state.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		SimulinkFileReferenceIndex fileReferenceIndex = openProjectIndex(SimulinkFileReferenceIndex.class,
				historyAccessOption);
		SimulinkModelInfoIndex simulinkModelInfoIndex = openProjectIndex(SimulinkModelInfoIndex.class,
				historyAccessOption);

		List<SimulinkFileReference> simulinkFileReferences;
		// Inverse mode scans every stored reference. Forward mode only reads the references stored
		// for the given path and then filters them by source block.
		if (inverse) {
			simulinkFileReferences = getInverseSimulinkFileReferences(fileReferenceIndex, uniformPath, qualifiedName);
		} else {
			simulinkFileReferences = getSimulinkFileReferences(fileReferenceIndex, uniformPath, qualifiedName);
		}

		return transformToDependencies(simulinkFileReferences, simulinkModelInfoIndex);
	}

	/** Transforms a list of simulink file references into a list of simulink file dependencies. */
	private List<SimulinkFileReferenceDependency> transformToDependencies(
			List<SimulinkFileReference> simulinkFileReferences, SimulinkModelInfoIndex simulinkModelInfoIndex)
			throws StorageException {
		List<SimulinkFileReferenceDependency> simulinkFileReferenceDependencies = new ArrayList<>();
		// Each reference yields one dependency per model whose simple file name matches, so a
		// reference may produce none or several entries.
		for (SimulinkFileReference reference : simulinkFileReferences) {
			String simpleFilename = getSimpleFileName(reference);
			String relevantQualifiedName = getQualifiedName(reference.getReferenceItem());
			// For reference types other than library block or model file, simpleFilename is null
			// and is handed to the index as is.
			List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsWithSimpleFileName(simpleFilename);
			uniformPaths.forEach(path -> simulinkFileReferenceDependencies.add(
					new SimulinkFileReferenceDependency(reference.getReferenceItem().getType().getDisplayName(),
							reference.getUniformPath(), reference.getSourceBlockQualifiedName(), path,
							relevantQualifiedName)));
		}
		return simulinkFileReferenceDependencies;
	}

	/** Returns the simple file name of the given simulink file reference. */
	private String getSimpleFileName(SimulinkFileReference reference) {
		String firstPart;
		switch (reference.getReferenceItem().getType()) {
			case BLOCK_IN_LIBRARY:
				// A library block target begins with the library name, so the part before the
				// first '/' is the file to look up.
				firstPart = StringUtils.getFirstPart(reference.getReferenceItem().getTarget(), '/');
				break;
			case MODEL_FILE:
				firstPart = reference.getReferenceItem().getTarget();
				break;
			default:
				// Only library block and model file references name a target file; every other
				// type gives null.
				firstPart = null;
				break;
		}
		return firstPart;
	}

	/**
	 * Returns the relevant qualified name of the given referenced item. If the referenced item is not of the type
	 * block in library, null is returned.
	 */
	private String getQualifiedName(ReferencedItem referencedItem) {
		// Only library block references carry a target block name. For model file references the
		// dependency gets null here, and toString then prints no target block.
		if (ReferencedItem.EReferencedItemType.BLOCK_IN_LIBRARY.equals(referencedItem.getType())) {
			return referencedItem.getTarget();
		}
		return null;
	}

	/** Returns a list of simulink file references for a given uniform path and qualified name. */
	private List<SimulinkFileReference> getSimulinkFileReferences(SimulinkFileReferenceIndex fileReferenceIndex,
																  UniformPath uniformPath, String qualifiedName)
			throws StorageException {
		// References from this file are kept only if they target a model file or a library block
		// and their source parent block matches qualifiedName.
		return fileReferenceIndex.getFileReferences(uniformPath.toString()).stream().filter(
				fileReference -> isMatchingReferencedBlockWithSourceBlock(fileReference, qualifiedName)).toList();
	}

	/**
	 * Returns a list of inverse simulink file references for a given uniform path and qualified name.
	 * An inverse matching reference is a reference that either targets a model file with a subsystem block that has
	 * the same uniform path as the given uniform path, or it is a reference to a library block with the same
	 * qualified name as the given qualified name.
	 */
	private List<SimulinkFileReference> getInverseSimulinkFileReferences(SimulinkFileReferenceIndex fileReferenceIndex,
																		 UniformPath uniformPath, String qualifiedName)
			throws StorageException {
		// Either criterion is enough. The path is reduced to its simple file name, so models with
		// the same name in different folders match alike.
		return fileReferenceIndex.getAllFileReferences().stream()
				.filter(fileReference -> isMatchingSubsystemReference(fileReference, uniformPath.toString()) ||
										 isMatchingLibraryBlockReference(fileReference, qualifiedName))
				.toList();
	}

	/**
	 * Returns true, if the given file reference is a subsystem reference that targets a Simulink model file with the
	 * given uniform path.
	 */
	private static boolean isMatchingSubsystemReference(SimulinkFileReference fileReference, String uniformPath) {
		// Matching is done by simple file name, not by full uniform path.
		String subsystemFileName = SimulinkUtils.extractSimpleFileName(uniformPath);
		return fileReference.hasTargetWithType(ReferencedItem.EReferencedItemType.MODEL_FILE) &&
			   fileReference.hasTargetWithName(subsystemFileName);
	}

	/**
	 * Returns true if the given file reference is a library block reference with the given qualified name.
	 */
	private static boolean isMatchingLibraryBlockReference(SimulinkFileReference fileReference,
														   String blockQualifiedName) {
		return fileReference.hasTargetWithType(ReferencedItem.EReferencedItemType.BLOCK_IN_LIBRARY) &&
			   fileReference.hasTargetWithName(blockQualifiedName);
	}

	/**
	 * Returns true if the given file reference is a subsystem or library block reference with the given
	 * blockQualifiedName as source.
	 */
	private static boolean isMatchingReferencedBlockWithSourceBlock(SimulinkFileReference fileReference,
																	String blockQualifiedName) {
		return (fileReference.hasTargetWithType(ReferencedItem.EReferencedItemType.MODEL_FILE) ||
				fileReference.hasTargetWithType(ReferencedItem.EReferencedItemType.BLOCK_IN_LIBRARY)) &&
			   fileReference.hasSourceWithParentBlockName(blockQualifiedName);
	}

	/**
	 * Represents a simulink file reference dependency.
	 */
	public static class SimulinkFileReferenceDependency {
		private static final String REFERENCE_TYPE_NAME_PROPERTY = "referenceTypeName";

		private static final String SOURCE_MODEL_UNIFORM_PATH_PROPERTY = "sourceModelUniformPath";

		private static final String SOURCE_BLOCK_QUALIFIED_NAME_PROPERTY = "sourceBlockQualifiedName";

		private static final String TARGET_MODEL_UNIFORM_PATH_PROPERTY = "targetModelUniformPath";

		private static final String TARGET_BLOCK_QUALIFIED_NAME_PROPERTY = "targetBlockQualifiedName";

		@JsonProperty(REFERENCE_TYPE_NAME_PROPERTY)
		private final String referenceTypeName;

		@JsonProperty(SOURCE_MODEL_UNIFORM_PATH_PROPERTY)
		private final String sourceModelUniformPath;

		@JsonProperty(SOURCE_BLOCK_QUALIFIED_NAME_PROPERTY)
		private final String sourceBlockQualifiedName;

		@JsonProperty(TARGET_MODEL_UNIFORM_PATH_PROPERTY)
		private final String targetModelUniformPath;

		@JsonProperty(TARGET_BLOCK_QUALIFIED_NAME_PROPERTY)
		private final @Nullable String targetBlockQualifiedName;

		/** Constructor that determines the Jackson deserialization of this class. */
		@JsonCreator
		public SimulinkFileReferenceDependency(@JsonProperty(REFERENCE_TYPE_NAME_PROPERTY) String referenceTypeName,
											   @JsonProperty(SOURCE_MODEL_UNIFORM_PATH_PROPERTY) String sourceModelUniformPath,
											   @JsonProperty(SOURCE_BLOCK_QUALIFIED_NAME_PROPERTY) String sourceBlockQualifiedName,
											   @JsonProperty(TARGET_MODEL_UNIFORM_PATH_PROPERTY) String targetModelUniformPath,
											   @JsonProperty(TARGET_BLOCK_QUALIFIED_NAME_PROPERTY) @Nullable String targetBlockQualifiedName) {
			this.referenceTypeName = referenceTypeName;
			this.sourceModelUniformPath = sourceModelUniformPath;
			this.sourceBlockQualifiedName = sourceBlockQualifiedName;
			this.targetModelUniformPath = targetModelUniformPath;
			this.targetBlockQualifiedName = targetBlockQualifiedName;
		}

		@Override
		public String toString() {
			String result = this.referenceTypeName + ": " + this.sourceModelUniformPath + "(" + sourceBlockQualifiedName + ") -> " +
							this.targetModelUniformPath;
			// The target block appears in the text only for library block references, where it is
			// set.
			if (this.targetBlockQualifiedName != null) {
				result += "(" + this.targetBlockQualifiedName + ")";
			}
			return result;
		}
	}

}
