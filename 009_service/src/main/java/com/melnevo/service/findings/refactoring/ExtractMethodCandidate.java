package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Candidate for extract method refactoring.
 */
public class ExtractMethodCandidate implements Comparable<Object> {

    private final Method method;
    private final List<ShallowEntity> shallowEntities;
    private Set<String> inputParameters;
    private Set<String> returnParameters;
    private final double score;

    /** Creates a candidate and determines its parameters and score. */
    public ExtractMethodCandidate(Method method, List<ShallowEntity> shallowEntities)
            throws RefactoringAnalysisException {
        this.method = method;
        this.shallowEntities = shallowEntities;
        // Input and return parameters are set first because the score calculation is given this
        // candidate and may read them.
        setInputParameters();
        setReturnParameters();
        score = ScoreCalculator.getTotalScore(this, method);
    }

    /** Returns shallowentities. */
    public List<ShallowEntity> getShallowEntities() {
        return shallowEntities;
    }

    /***
     * Returns inputParameters.
     */
    public Set<String> getInputParameters() {
        return inputParameters;
    }

    /**
     * Returns score.
     */
    public double getScore() {
        return score;
    }

    private void setInputParameters() {
        Set<String> parameters = DataflowAnalyzer.getUsedButNotDefinedVariableIdentifiers(shallowEntities, method);
        // Global variables are reachable from an extracted method as well, so they are not passed
        // in.
        CollectionUtils.removeAll(parameters, method.getGlobalVariables());
        inputParameters = parameters;
    }

    /***
     * Returns whether extract method should be considered at all.
     */
    protected boolean isLongEnough() {
        // Fewer than three statements in the candidate are rejected.
        if (getNumberOfStatements() < 3) {
            return false;
        }

        List<ShallowEntity> remainingEntities = ShallowEntityTraversalUtils
                .getAllEntities(method.getEntity().getChildrenOfType(EShallowEntityType.STATEMENT));
        // Counts the method's statements outside the candidate; the plus one stands for the call
        // that replaces it, so at least two remaining statements are needed. Example: two
        // remaining gives 2 + 1 = 3, which passes.
        remainingEntities.removeAll(ShallowEntityTraversalUtils.getAllEntities(shallowEntities));

        return remainingEntities.size() + 1 >= 3;
    }

    /***
     * Returns whether the given entities fulfill the requirements for extraction as source code. Currently we skip
     * refactoring candidates that have multiple return values or those that need to return to a label not defined
     * within the selected fragment.
     */
    protected boolean isExtractable() {
        if (ShallowParsingUtils.containsLoopReferenceWithoutLoop(shallowEntities)) {
            return false;
        }
        // A method can return at most one value, so candidates needing more are rejected.
        return getReturnParameters().size() <= 1;
    }

    /***
     * Determines the return parameters for this extract method candidate. The first step is to find all sets of
     * elements that are written in the set of shallowentities. In the second step, all elements are filtered which are
     * live after being read before being written in the remaining part of the method. All remaining elements are
     * therefore the return parameters of this candidate.
     */
    private void setReturnParameters() throws RefactoringAnalysisException {
        returnParameters = new HashSet<>();

        Set<String> writesInCandidate = DataflowAnalyzer.getWritesInFragment(method, shallowEntities);

        CollectionUtils.removeAll(writesInCandidate, method.getGlobalVariables());

        Set<String> readsBeforeWritesAfterCandidate = DataflowAnalyzer.getReadsBeforeWritesAfterBlock(method,
                shallowEntities);

        CollectionUtils.removeAll(readsBeforeWritesAfterCandidate, method.getGlobalVariables());

        // A write is returned only if the rest of the method reads it before writing it again.
        for (String write : writesInCandidate) {
            if (readsBeforeWritesAfterCandidate.contains(write)) {
                returnParameters.add(write);
            }
        }

        // Values from return statements inside the fragment are added as well and may raise the
        // count above one.
        returnParameters.addAll(ShallowParsingUtils.getReturnParameters(shallowEntities));
    }

    /**
     * Returns names of variables that are used after the candidate is used, but which have been previously modified in
     * the candidate. These are potential return parameters.
     */
    public Set<String> getReturnParameters() {
        return returnParameters;
    }

    /** Returns start line of this candidate. */
    public int getStartLine() {
        return shallowEntities.get(0).getStartLine();
    }

    /** Returns last line of this candidate. */
    public int getEndLine() {
        return shallowEntities.get(shallowEntities.size() - 1).getEndLine();
    }

    /**
     * Returns length of this candidate in lines.
     */
    public int getLength() {
        // Counts both end lines, so a candidate starting and ending on line 5 has length 1.
        return (getEndLine() - getStartLine()) + 1;
    }

    /** Get number of non empty statements. */
    protected int getNumberOfStatements() {
        return ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities, EShallowEntityType.STATEMENT).size();
    }

    @Override
    public int compareTo(Object other) {
        if (other instanceof ExtractMethodCandidate) {
            // Orders by score only; comparing with any other type gives 0, which counts as equal.
            return Double.compare(this.getScore(), ((ExtractMethodCandidate) other).getScore());
        }
        return 0;
    }

    /** Returns the method. */
    public Method getMethod() {
        return method;
    }
}
