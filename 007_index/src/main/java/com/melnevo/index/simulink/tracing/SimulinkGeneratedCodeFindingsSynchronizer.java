/*
 * Derives findings for source files that may be generated from Simulink models by mapping each
 * finding's start line to Simulink locations. A SimulinkSourceFileMapper is built per source
 * element from the three read-only indexes. For non-IEC 61131 code, a model name taken from the
 * code must resolve to a uniform path, which becomes the mapper's fallback location. Without it
 * the element is skipped. IEC 61131 code gets no fallback. determineTargetElementPaths builds the
 * mapper the same way to list the Simulink paths an element refers to.
 */
package com.melnevo.index.simulink.tracing;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Maps findings in source files generated from Simulink models to Simulink locations.
 * <ul>
 *     <li>{@link SimulinkSourceFileMapper} handles the mapping for
 *     PLCCoder and MathWorks traces.</li>
 *     <li>this class provides the indexes to read the traces from</li>
 * </ul>
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class SimulinkGeneratedCodeFindingsSynchronizer extends DerivedFindingsIndexSynchronizerBase {

    /** Name of the partition for findings derived from Simulink generated code. */
    public static final String SIMULINK_GENERATED_CODE_PARTITION = "simulink-generated-code";

    // The three injected indexes are only read and are handed unchanged to every mapper this class
    // constructs.
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private TracelinkAbbreviationIndex tracelinkAbbreviationIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private SimulinkPlcCoderTraceIndex plcCoderTraceIndex;

    // Besides feeding the mapper, this index resolves a model name to its uniform path in
    // getModelNameAndPath.
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private SimulinkModelInfoIndex modelInfoIndex;

    @Override
    protected void deriveFindings(TokenElementInfo sourceElement, ListMap<String, IndexFinding> partitionToFindings)
            throws StorageException {
        // Stays null for IEC 61131 code, so the mapper is then constructed without a fallback
        // location.
        ElementLocation defaultSimulinkLocation = null;
        if (sourceElement.getLanguage() != ELanguage.IEC61131) {
            // for generated C code, the model from the tracing comment is used as default if no traces are found
            Optional<Pair<String, String>> modelNameAndPath = getModelNameAndPath(sourceElement);
            if (modelNameAndPath.isEmpty()) {
                // Returning here reports no derived finding at all for this element, because
                // reportDerivedFinding is only reached further down.
                return;
            }
            // Only the second pair member, the uniform path, is used; the model name is ignored
            // here.
            defaultSimulinkLocation = new ElementLocation(modelNameAndPath.get().getSecond());
        }

        SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(
                sourceElement,
                modelInfoIndex,
                tracelinkAbbreviationIndex,
                plcCoderTraceIndex,
                defaultSimulinkLocation
        );

        // Each finding is reported under the same partition key it was read from, not under this
        // class's partition.
        for (String partition : partitionToFindings.getKeys()) {
            for (IndexFinding finding : partitionToFindings.getCollection(partition)) {
                int line = 0;
                if (finding.getLocation() instanceof TextRegionLocation) {
                    // the Simulink location is determined by mapping the finding's start line in the source file
                    line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
                }
                reportDerivedFinding(finding, mapper.resolveSimulinkLocationsForLine(line), partition);
            }

        }
    }

    /**
     * Returns a {@link Pair} consisting of the associated Simulink model name and the model's Uniform Path in this
     * repository.
     */
    private Optional<Pair<String, String>> getModelNameAndPath(TokenElementInfo codeElement) throws StorageException {
        // An empty result means the code names no model, and the caller then treats the element as
        // not traceable.
        Optional<String> modelName = SimulinkCoderGeneratorTracingUtils.extractModelName(codeElement);

        if (modelName.isEmpty()) {
            return Optional.empty();
        }

        // Yields empty when the index has no unique path for the name. Otherwise the name is kept
        // next to its path.
        return modelInfoIndex.getUniqueUniformPathForModelName(modelName.get())
                .map(uniformPath -> new Pair<>(modelName.get(), uniformPath));
    }

    @Override
    protected boolean isPotentialSourceFile(TokenElementInfo element) {
        // Filtering is left entirely to the mapper so both classes apply the same test.
        return SimulinkSourceFileMapper.fileMayBeGeneratedFromSimulinkModel(element);
    }

    @Override
    protected String getPartition() {
        return SIMULINK_GENERATED_CODE_PARTITION;
    }

    @Override
    protected List<String> determineTargetElementPaths(TokenElementInfo sourceElement)
            throws StorageException {
        if (sourceElement.getLanguage() == ELanguage.IEC61131) {
            // Built exactly as in deriveFindings for IEC 61131 code, with a null fallback
            // location.
            SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(
                    sourceElement,
                    modelInfoIndex,
                    tracelinkAbbreviationIndex,
                    plcCoderTraceIndex,
                    null
            );
            return mapper.getAllReferencedSimulinkUniformPaths();
        } else {
            Optional<Pair<String, String>> nameAndPath = getModelNameAndPath(sourceElement);
            if (nameAndPath.isEmpty()) {
                // A non-IEC 61131 file whose model cannot be resolved has no targets, matching the
                // early return in deriveFindings.
                return Collections.emptyList();
            }
            // Uses the model's uniform path as fallback location, the same as deriveFindings for
            // this case.
            SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(
                    sourceElement,
                    modelInfoIndex,
                    tracelinkAbbreviationIndex,
                    plcCoderTraceIndex,
                    new ElementLocation(nameAndPath.get().getSecond())
            );
            return mapper.getAllReferencedSimulinkUniformPaths();
        }

    }
}
