/*
 * Defines how a dataflow analysis result for one token element is turned into findings grouped
 * under string keys (the base creator keys them by the finding location's uniform path), and
 * offers a creator that produces none.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Creates findings for a dataflow analysis.
 */
public interface IDataflowFindingsCreator<ResultT extends DataflowAnalysisResult<?, ?>> {

    /**
     * Creates findings for the given result of an analysis.
     */
    ListMap<String, IndexFinding> createFindings(TokenElementInfo element, ResultT result,
                                                 List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
                                                 LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;


    /**
     * The type parameter lets this one implementation stand in for any result type wherever a
     * findings creator is required, so an analysis can run without reporting findings.
     */
    static <T extends DataflowAnalysisResult<?, ?>> IDataflowFindingsCreator<T> createNoOpFindingCreator() {
        return new IDataflowFindingsCreator<T>() {
            @Override
            public ListMap<String, IndexFinding> createFindings(TokenElementInfo element, T result,
                                                                List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
                                                                LineOffsetConverter rawLineOffsetConverter) {
                // A fresh empty map on each call, so a caller that adds to the returned map shares
                // no state with other calls.
                return new ListMap<>();
            }
        };
    }
}
