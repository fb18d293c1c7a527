/*
 * Re-assesses every architecture definition that was added or changed since the last run, then
 * stores the assessment and, when enabled, the findings. execute reads the changed definition
 * texts and hands each one to executeInParallelBatches in a batch of one. Each batch parses the
 * definition, skips it if no type-to-component mapping is stored, and converts the stored
 * component dependencies into Dependency objects. performAssessment annotates the definition,
 * writes the assessment and creates findings. Parallel batches share the lazily loaded dependency
 * maps, which are filled only inside the synchronized getOrCreateDependencies.
 */
package com.melnevo.index.architecture;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.architecture.assessment.ArchitectureAnnotator;
import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.incremental.ArchitectureAnalysisUtils;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencyIndex;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureMappingIndex;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.architecture.incremental.DependencyValueClass;
import com.melnevo.index.architecture.incremental.IArchitectureScopeIndex;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Analysis step that assesses changed architectures against the stored
 * dependencies and writes the assessment and the resulting findings.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class IndexBasedArchitectureAnalysis extends ChangeProcessorAnalysisStep {

	/**
	 * Shared by all batches; errors from one architecture are logged here instead of being thrown.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/** The index that currently holds the content of all analyzed files. */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	/**
	 * The index that holds the content of all files from the previous analysis
	 * phase
	 */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TokenElementIndex previousContentIndex;

	/**
	 * The index that tracks changes to the {@link ArchitectureReferenceIndex}
	 * and tells us what we need to analyze
	 */
	@DeltaSource(ArchitectureReferenceIndex.class)
	private KeyDelta changes;

	/**
	 * Used only for its full list of uniform paths, which decides which files receive a findings
	 * entry.
	 */
	@IndexAccess(indexName = "dependencies", value = EIndexAccessMode.READ_ONLY)
	private DependencyListIndex fileDependencyIndex;
	/**
	 * Supplies the type-to-files map that is built once per execute and shared by all batches.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;
	/**
	 * Written twice per architecture: once for dependency findings and once for orphan findings in
	 * a separate partition.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureAssessmentIndex assessmentIndex;

	/**
	 * The same schema is passed with every findings write.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Read once per execute to get the configured project languages for the assessment.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/**
	 * Holds the type-to-component mapping; an architecture without a stored mapping is skipped.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureMappingIndex mappingIndex;

	/**
	 * Serves file-based architectures, both as the finding scope and as the source of the cached
	 * file dependency map.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureFileDependenciesIndex architectureFileDependenciesIndex;

	/**
	 * The type-based counterpart of the file dependency index, used in the same two places.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureTypeDependenciesIndex architectureTypeDependenciesIndex;

	/**
	 * Holds the stored component dependencies per architecture path.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ArchitectureComponentDependencyIndex componentDependencyIndex;

	/** Cached type dependencies created lazily */
	private SetMap<String, String> typeDependencies;
	/** Cached file dependencies created lazily */
	private SetMap<String, String> fileDependencies;

	/** The group name for unmatched types */
	public static final String ORPHANS_FINDING_GROUP = "Unmatched Types";
	/** Finding partition name for architecture orphans. */
	public static final String ARCHITECTURE_ORPHANS_FINDINGS_PARTITION = "architecture-orphans";

	@Override
	public void execute() throws StorageException, ExecutionException {
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		// Only added or changed keys are read, so removed architectures produce no work in this
		// step.
		List<TokenElementInfo> architectureElements = contentIndex.getTokenElements(changes.getAddedOrChangedKeysAsStrings(), true);
		Set<ELanguage> projectLanguages = AnalysisProfileUtils.getConfiguredLanguages(projectMetaIndex);
		// The batch size of one means each lambda call parses and processes exactly one
		// architecture element.
		executeInParallelBatches(architectureElements, architecturesBatch -> {
			try {
				ArchitectureDefinition architectureDefinition = ArchitectureAnalysisUtils
						.getArchitectureDefinition(architecturesBatch);
				String architecturePath = architectureDefinition.getName();
				TypeComponentMapping architecture = mappingIndex.getMapping(architecturePath);
				// A missing mapping ends this architecture without writing an assessment or
				// findings.
				if (architecture == null) {
					return;
				}
				processArchitecture(architecturePath, architectureDefinition, typeToFilesLookup, architecture,
						projectLanguages);
			} catch (SolmeRioException e) {
				// The exception is caught inside the batch, so it does not propagate out of this
				// lambda.
				LOGGER.error(e.toString(), e);
			}
		}, 1);
	}

	private void processArchitecture(String architecturePath, ArchitectureDefinition architectureDefinition,
	  	ListMap<String, String> typeToFilesLookup, TypeComponentMapping architecture,
			Set<ELanguage> projectLanguages) throws SolmeRioException {
		List<DependencyValueClass> storedDependencies = componentDependencyIndex
				.getDependencies(architecturePath);
		// Stored dependency values are turned into Dependency objects that are resolved against
		// the parsed definition.
		List<Dependency> dependencies = ArchitectureAnalysisUtils.convertDependencyObjects(architectureDefinition,
				storedDependencies);
		performAssessment(architecturePath, architectureDefinition, typeToFilesLookup, architecture, dependencies,
				projectLanguages);
	}

	/**
	 * Creates Findings if necessary
	 */
	private void createFindings(String uniformPath, ITypeToFileLookup typeToFileLookup,
								ArchitectureDefinition annotatedArchitecture) throws AssertionError, SolmeRioException {
		// File-based architectures check findings against file dependencies; all others use type
		// dependencies.
		IArchitectureScopeIndex scopeIndex = annotatedArchitecture.isFileBased() ? architectureFileDependenciesIndex : architectureTypeDependenciesIndex;
		ArchitectureFindingCreator architectureFindingCreator = new ArchitectureFindingCreator(annotatedArchitecture,
				typeToFileLookup, scopeIndex);
		SetMap<String, IndexFinding> findings = architectureFindingCreator.createFindings();
		PairList<String, ArrayList<IndexFinding>> findingValues = new PairList<>();
		// Every known file gets an entry, with an empty list when the creator produced no finding
		// for it.
		for (String file : fileDependencyIndex.getAllUniformPaths()) {
			// getCollectionOrEmpty avoids null for files without findings, and the raw ArrayList
			// copies that collection.
			findingValues.add(file, new ArrayList(findings.getCollectionOrEmpty(file)));
		}
		// All dependency findings of this architecture are stored in one call, keyed by the
		// architecture path.
		findingsIndex.setFindings(uniformPath, findingValues, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Check whether we can skip the finding creation because no findings are
	 * stored for this architecture.
	 */
	private boolean canSkipFindingCreation(String uniformPath, ArchitectureDefinition annotatedArchitecture)
			throws SolmeRioException {
		// Skipping is only possible when the current definition turns finding creation off.
		if (annotatedArchitecture.getFindingCreation() == EFindingCreationType.NONE) {
			TokenElementInfo oldArchitectureText = previousContentIndex.getTokenElement(uniformPath);
			// The previous revision is parsed again. Example: if it used VIOLATIONS_ORPHANS and
			// the current one uses NONE, this returns false, so writing runs again and the old
			// orphan findings are replaced by an empty list.
			return oldArchitectureText == null || ArchitectureDefinitionReader.read(uniformPath, oldArchitectureText.getText())
					.getFindingCreation() == EFindingCreationType.NONE;
		}
		return false;
	}

	/**
	 * Synchronized so that concurrent batches load each dependency map at most once; once loaded,
	 * a map is kept for the life of this instance.
	 */
	private synchronized SetMap<String, String> getOrCreateDependencies(ArchitectureDefinition architectureDefinition) throws StorageException {
		SetMap<String, String> dependencies;
		if (architectureDefinition.isFileBased()) {
			if (fileDependencies == null) {
				fileDependencies = architectureFileDependenciesIndex.getDependencies();
			}
			dependencies = fileDependencies;
		} else {
			if (typeDependencies == null) {
				typeDependencies = architectureTypeDependenciesIndex.getDependencies();
			}
			dependencies = typeDependencies;
		}
		return dependencies;
	}

	/** Analyze the given file dependencies. */
	private void performAssessment(String architecturePath, ArchitectureDefinition architectureDefinition,
			ListMap<String, String> typeToFilesLookup, TypeComponentMapping architecture,
			List<Dependency> dependencyList, Set<ELanguage> projectLanguages)
			throws SolmeRioException, AssertionError {
		ArchitectureAnnotator annotator;

		// Without constraints, the annotator is built without the full dependency map, so that map
		// is never loaded.
		if (architectureDefinition.getConstraints().isEmpty()) {
			annotator = new ArchitectureAnnotator(architectureDefinition, architecture, dependencyList);
		} else {
			SetMap<String, String> orCreateDependencies = getOrCreateDependencies(architectureDefinition);
			annotator = new ArchitectureAnnotator(architectureDefinition, architecture, dependencyList,
					orCreateDependencies);
		}
		// Assessment must come before annotation, and both must finish before the definition is
		// passed on as annotatedArchitecture to writing and finding creation.
		annotator.assess();
		annotator.annotateArchitectureWithResult();

		// Built from the definition and the shared type-to-files map; the same lookup serves both
		// the assessment and the findings.
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architectureDefinition, typeToFilesLookup);

		// Decided before writeAssessment because that method also uses the flag to guard the
		// orphan findings.
		boolean skipFindingCreation = canSkipFindingCreation(architecturePath, architectureDefinition);

		// write architecture assessment even if skipping findings
		writeAssessment(architecturePath, architectureDefinition, typeToFileLookup, skipFindingCreation,
				projectLanguages);
		if (!skipFindingCreation) {
			createFindings(architecturePath, typeToFileLookup, architectureDefinition);
		}
	}

	private void writeAssessment(String uniformPath, ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup, boolean skipFindingCreation, Set<ELanguage> projectLanguages)
			throws SolmeRioException {

		LOGGER.info("Writing architecture assessment for {}", uniformPath);
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup, projectLanguages);
		// The assessment is stored unconditionally, replacing any earlier one for this path.
		assessmentIndex.setAssessment(uniformPath, architectureAssessment);
		if (!skipFindingCreation) {
			ArrayList<IndexFinding> orphanFindings = createOrphanFindings(uniformPath, annotatedArchitecture);
			// Orphan findings go into their own partition under the architecture path, separate
			// from dependency findings.
			findingsIndex.setFindings(ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, uniformPath, orphanFindings,
					findingsSchemaIndex.getFindingsSchema());
		}
	}

	/**
	 * Create findings for unmapped types. The findings are located at the
	 * architecture file and not at the files of the unmapped types.
	 */
	private static ArrayList<IndexFinding> createOrphanFindings(String uniformPath,
			ArchitectureDefinition annotatedArchitecture) {
		ArrayList<IndexFinding> orphanFindings = new ArrayList<>();

		// For any other creation type, an empty list is returned, and the caller writes that empty
		// list.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.VIOLATIONS_ORPHANS) {
			return orphanFindings;
		}

		for (String orphan : annotatedArchitecture.getOrphans()) {
			// Each orphan type yields one finding located at the architecture file; for example,
			// orphan a.B gives the message "Unmatched type: `a.B`".
			IndexFinding finding = new IndexFinding(ORPHANS_FINDING_GROUP, "Architecture Conformance",
					"Unmatched type: `" + orphan + "`", new ElementLocation(uniformPath));
			orphanFindings.add(finding);
		}

		return orphanFindings;
	}

}
