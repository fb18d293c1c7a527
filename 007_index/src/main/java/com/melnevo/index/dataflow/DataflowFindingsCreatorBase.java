package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * @param <ResultT> Type of the result of the dataflow analysis this class creates findings for.
 */
public abstract class DataflowFindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>>
        implements IDataflowFindingsCreator<ResultT> {

    public static final String FINDING_CATEGORY = "Dataflow";
    private final List<IFalsePositiveFilter> filters;
    private final String groupName;
    /**
     * Findings accumulate in this map across calls and are never cleared here, so one instance
     * collects the findings of every result it is given.
     */
    protected final ListMap<String, IndexFinding> findings = new ListMap<>();

    protected DataflowFindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
        this.filters = filters;
        this.groupName = groupName;
    }

    /**
     * Returns the shared findings map itself, not a copy, so it also holds findings from earlier
     * calls.
     */
    @Override
    public ListMap<String, IndexFinding> createFindings(TokenElementInfo element, ResultT result,
                                                        List<ShallowEntity> fileEntities,
                                                        StringOffsetTransformer offsetTransformer,
                                                        LineOffsetConverter rawLineOffsetConverter)
            throws SolmeRioException {
        createFindingsInGroup(element, result, fileEntities, offsetTransformer, rawLineOffsetConverter);
        return findings;
    }

    /**
     * Creates findings for the given result of an analysis and adds them to the given group.
     */
    protected abstract void createFindingsInGroup(TokenElementInfo element, ResultT result,
                                                  List<ShallowEntity> fileEntities,
                                                  StringOffsetTransformer offsetTransformer,
                                                  LineOffsetConverter rawLineOffsetConverter)
            throws SolmeRioException;

    /**
     * Creates a finding with a specific message.
     */
    protected IndexFinding createFinding(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
                                         ControlFlowNode statement, String variable, List<ShallowEntity> fileEntities,
                                         TextRegionLocation location) throws SolmeRioException {
        // Passes null variable states, so getMessage must accept a null map.
        return createFinding(element, controlFlowGraph, statement, variable, fileEntities, location, null);
    }

    /**
     * Creates a finding.
     *
     * @param variableStates If the analysis is {@link VariableStateAnalysis} then this parameter hast the variableState
     *                       of each variable in the {@code statement}.
     */
    protected IndexFinding createFinding(TokenElementInfo element, ControlFlowGraph controlFlowGraph,
                                         ControlFlowNode statement, String variable, List<ShallowEntity> fileEntities,
                                         TextRegionLocation location, Map<?, ?> variableStates) throws SolmeRioException {
        // Filters run before anything is created or stored, so a filtered finding never reaches
        // the findings map and callers get null.
        if (isFilteredFinding(variable, statement, controlFlowGraph, fileEntities, element, filters)) {
            return null;
        }

        IndexFinding finding = new IndexFinding(
                groupName,
                FINDING_CATEGORY,
                getMessage(variable, statement, element.getLanguage(), variableStates),
                location
        );
        // Findings are grouped by the uniform path of their location, so two findings in the same
        // file share one list.
        findings.add(location.getUniformPath(), finding);
        return finding;
    }

    protected static TextRegionLocation getFindingLocation(String variable, TokenElementInfo element,
                                                           ControlFlowNode statement,
                                                           StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        List<IToken> tokens = statement.getTokens();
        // Looks first for a single token equal to the whole variable text, which covers most
        // variables.
        int tokenIndex = TokenStreamTextUtils.findFirst(tokens, variable);
        if (tokenIndex != -1) {
            // most variables are only one token long
            tokens = Collections.singletonList(tokens.get(tokenIndex));
        } else {
            // sometimes a statement node consist of more than one token (e.g. this._42_)
            String[] tokenTexts = variable.split(" ");
            tokenIndex = TokenStreamTextUtils.findSequence(tokens, tokenTexts);
            // If neither the single token nor the sequence is found, tokens remains the whole
            // statement and the location covers the entire statement.
            if (tokenIndex != -1) {
                tokens = tokens.subList(tokenIndex, tokenIndex + tokenTexts.length);
            }
        }
        return TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer, rawLineOffsetConverter);
    }

    /**
     * Checks whether the finding is an expected false positive and should be filtered.
     *
     * @param variable   The variable for which the finding shall be created of
     * @param cfg        The cfg that is being analyzed
     * @param filters    A list of {@link IFalsePositiveFilter} with additional logic for a precise (regarding false
     *                   positives) finding creation.
     * @param statement  The statement in which the potential finding is located
     * @param element    The respective token element info
     * @param fileEntity The shallow parser file entity for this cfg.
     */
    public static boolean isFilteredFinding(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
                                            List<ShallowEntity> fileEntity, TokenElementInfo element, List<IFalsePositiveFilter> filters) throws SolmeRioException {
        // The first filter that matches wins and later filters are not consulted; an empty filter
        // list never filters anything.
        for (IFalsePositiveFilter filter : filters) {
            if (filter.isFiltered(variable, statement, cfg, fileEntity, element)) {
                return true;
            }
        }
        return false;
    }

    protected abstract String getMessage(String variable, ControlFlowNode statement, ELanguage language,
                                         Map<?, ?> variableStates);

    public ListMap<String, IndexFinding> getFindings() {
        return findings;
    }
}
