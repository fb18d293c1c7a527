/*
 * Keeps the method index in step with the content index. Files deleted from content lose their
 * method entries, and each added or changed file in a supported language is reparsed into its
 * executables, whose names become the file's new method list. Files skipped for an unsupported
 * language or a failed heuristic get no new list in this run. All remaining files are written in
 * one setValues call.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDataFlowHeuristic;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

public class MethodIndexSynchronizer extends ChangeProcessorAnalysisStep {

    private static final Logger LOGGER = LogManager.getLogger();

    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    private KeyDelta contentDelta;
    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    private TokenElementIndex contentIndex;
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private MethodIndex methodIndex;

    @Override
    public void execute() throws StorageException {
        // Remove the deleted files from the index
        methodIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());

        // Extract the methods for all added or changed files
        List<String> addedOrChangedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
        PairList<String, Collection<String>> uniformPathToMethod = new PairList<>();
        // Token elements for all added or changed files are read in one batch.
        List<TokenElementInfo> tokenElements = contentIndex.getTokenElements(addedOrChangedFiles);
        for (TokenElementInfo tokenElement : tokenElements) {
            if (!DataFlowHeuristicFactory.SUPPORTED_LANGUAGES.contains(tokenElement.getLanguage())) {
                continue;
            }
            IDataFlowHeuristic dataFlowHeuristic;
            try {
                // A heuristic is created per file from its language; a failure is logged and only
                // that file is skipped.
                dataFlowHeuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(tokenElement.getLanguage());
            } catch (SolmeRioException e) {
                LOGGER.error("Could not create data-flow heuristic for " + tokenElement.getLanguage() + ": " + e.getMessage(), e);
                continue;
            }
            List<ShallowEntity> entities = tokenElement.getShallowEntitiesWithPreprocessorTokens();
            PairList<String, List<ShallowEntity>> executables =
                    dataFlowHeuristic.extractExecutables(tokenElement.getUniformPath(), entities);
            // Only the names, the first element of each pair, are kept; an empty list still
            // reaches setValues, which then drops the file's old method keys.
            uniformPathToMethod.add(tokenElement.getUniformPath(), executables.extractFirstList());
        }

        methodIndex.setValues(uniformPathToMethod);
    }

}
