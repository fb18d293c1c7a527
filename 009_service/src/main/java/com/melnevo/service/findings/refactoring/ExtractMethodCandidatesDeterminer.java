/*
 * Finds stretches of a method body that could be pulled out into their own method, then ranks and
 * prunes them, all inside the constructor. The constructor walks the method's shallow-entity tree,
 * and at each level it tries every run of adjacent children. It expands each run so that compound
 * statements stay whole, and keeps it as an ExtractMethodCandidate only if the run holds
 * statements, covers the finding line when that filter is on, and passes the candidate's own
 * length and extractability checks. After collection it sorts the list, drops negative scores when
 * the best score is not negative, and removes candidates embraced by a higher-ranked one. Callers
 * then read the result through getRefactoringCandidates.
 */
package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Searches for possible refactoring candidates of a long method.
 */
public class ExtractMethodCandidatesDeterminer {

    /**
     * The analysed method; its root entity starts the search and it is handed to every candidate
     * built.
     */
    private final Method method;

    /**
     * Filled only during construction and kept in insertion order until optimizeListOfCandidates
     * sorts it; the getter hands out this same list.
     */
    private final List<ExtractMethodCandidate> refactoringCandidates = new ArrayList<>();

	/** The line number of the original finding, which the refactoring candidate has to intersect,
	 * or -1, if no trimming should be applied. */
	private final int findingLineNumber;

	private static final Logger LOGGER = LogManager.getLogger();

    /**
	 * Creates a new {@link ExtractMethodCandidatesDeterminer}. The refactoring candidates will only be analyzed if they
	 * intersect the given line number.
	 *
	 * @param findingLineNumber either the finding line number or -1 if no trimming should be applied at all.
	 */
	public ExtractMethodCandidatesDeterminer(Method method, int findingLineNumber) {
        this.method = method;
        this.findingLineNumber = findingLineNumber;
        // Collection must finish before optimizing, and it reads method and findingLineNumber, so
        // both assignments have to come first.
        setRefactoringCandidates(method.getEntity());
        optimizeListOfCandidates();
    }

    public List<ExtractMethodCandidate> getRefactoringCandidates() {
        // Returns the internal list itself, so changes made by a caller affect this determiner.
        return refactoringCandidates;
    }

    private void setRefactoringCandidates(ShallowEntity currentEntity) {
        List<ShallowEntity> children = currentEntity.getChildren();

        // For each start index the inner loop tries every end from the last child downwards, so
        // longer runs are tried before shorter ones.
        for (int beginIndex = 0; beginIndex < children.size(); beginIndex++) {
            // When endIndex <= beginIndex the range is empty. For example, with 3 children and
            // beginIndex 1, the ranges are [1,3) and [1,2), then the empty [1,1) and [1,0).
            for (int endIndex = children.size(); endIndex > 0; endIndex--) {
                addSingleCandidate(children, beginIndex, endIndex);
            }

            // The cap is checked only after a whole row of end indices, and only against accepted
            // candidates. The list can therefore pass the limit by one row, and each enclosing
            // recursion level adds one more row before its own check returns.
            if (refactoringCandidates.size() > ExtractMethodSuggestionConstants.MAXIMAL_NUMBER_OF_GENERATED_CANDIDATES) {
                return;
            }

            // Only the recursion is skipped here; the anonymous class or lambda can still be part
            // of ranges at this level.
            if (children.get(beginIndex).getSubtype().equals("anonymous class")
                    || children.get(beginIndex).getSubtype().equals("lambda")) {
                // Candidates are not searched inside anonymous classes and lambdas.
                continue;
            }

            // Recursing into the child finds candidates inside nested blocks, such as the body of
            // a loop.
            setRefactoringCandidates(children.get(beginIndex));
        }
    }

	/**
	 * Checks whether the given candidate contains the line number of the actual finding, so only finding-related
	 * refactoring candidates will be calculated. If this trimming is disabled {@link #findingLineNumber} will be
	 * {@link ExtractMethodSuggestionConstants#INVALID_LINE}.
	 */
	private boolean candidateShouldBeConsidered(List<ShallowEntity> candidateEntities) {
		if (findingLineNumber == ExtractMethodSuggestionConstants.INVALID_LINE) {
			// Trimming disabled
			return true;
		}

		CCSMAssert.isTrue(!candidateEntities.isEmpty(), "Expected candidateEntities to be non-empty!");

		int candidateStartLine = candidateEntities.get(0).getStartLine();
		int candidateEndLine = candidateEntities.get(candidateEntities.size() - 1).getEndLine();
		return candidateStartLine <= findingLineNumber && candidateEndLine >= findingLineNumber;
	}

	private void addSingleCandidate(List<ShallowEntity> children, int beginIndex, int endIndex) {
        List<ShallowEntity> candidateEntities = determineCandidateEntities(children, beginIndex, endIndex);

        List<ShallowEntity> listEntitiesOfType =
                ShallowEntityTraversalUtils.listEntitiesOfType(candidateEntities,
                        EShallowEntityType.STATEMENT);

		// The statement check comes first, so the line check and its non-empty assertion are
		// reached only when statements were found.
		if (listEntitiesOfType.isEmpty() || !candidateShouldBeConsidered(candidateEntities)) {
            return;
        }

        // Building or testing a candidate can throw. Each failure is logged and only this range is
        // dropped, so the search goes on.
        try {
            ExtractMethodCandidate candidate =
                    new ExtractMethodCandidate(method, candidateEntities);
            if (candidate.isLongEnough() && candidate.isExtractable()) {
                refactoringCandidates.add(candidate);
            }
        } catch (RefactoringAnalysisException e) {
            LOGGER.warn("Could not analyze candidate for beginIndex " + beginIndex
                    + " and endIndex " + endIndex + ". Skipping this one.", e);
        } catch (Exception e) {
            LOGGER.warn("Critical error while analyze candidate for beginIndex " + beginIndex
                    + " and endIndex " + endIndex + ". Skipping this one.", e);
        }
    }

    /**
     * Builds the entity list for children[beginIndex, endIndex). A child of type if, try, switch
     * or switch expression contributes its complete statement. Continuation parts met on their own
     * (any subtype containing else, plus catch, finally, case and default) are left out. For
     * example, with children [a, if, else, b], the range [2,4) gives only [b], while [1,4) gives
     * the complete if statement followed by b.
     */
    private static List<ShallowEntity> determineCandidateEntities(List<ShallowEntity> children, int beginIndex, int endIndex) {
        List<ShallowEntity> candidateEntities = new ArrayList<>();
        for (int i = beginIndex; i < endIndex; i++) {
            ShallowEntity statement = children.get(i);
            String subType = statement.getSubtype();
            if (subType.equals("if")
                    || subType.equals("try")
                    || subType.equals("switch")
                    || subType.equals("switch expression")) {
                List<ShallowEntity> completeStatement =
                        ShallowParsingUtils.getCompleteStatement(statement);
                candidateEntities.addAll(completeStatement);
            } else if (subType.contains("else")
                    || subType.equals("catch")
                    || subType.equals("finally")
                    || subType.equals("case")
                    || subType.equals("default")) {
                // skip statement to get a valid extract method candidate by
                // subsequent addition of statement
                continue;
            } else {
                candidateEntities.add(statement);
            }
        }
        return candidateEntities;
    }

    /**
     * Removal goes through the iterator so the list can be changed while it is walked.
     */
    private void removeNegativeCandidates() {
        Iterator<ExtractMethodCandidate> iterator = refactoringCandidates.iterator();
        while (iterator.hasNext()) {
            ExtractMethodCandidate candidate = iterator.next();
            if (candidate.getScore() < 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Compares every pair, with the earlier element as the embracing one. Removals are gathered
     * first and applied with one removeAll after both loops, so positions stay valid during the
     * scan. A candidate marked for removal still acts as the embracing one for later pairs.
     */
    private void removeWorseEmbracedCandidates() {
        List<ExtractMethodCandidate> removalCandidates = new ArrayList<>();
        ExtractMethodCandidate candidate;
        ExtractMethodCandidate worseCandidate;
        for (int candidatePosition = 0; candidatePosition < refactoringCandidates.size(); candidatePosition++) {
            candidate = refactoringCandidates.get(candidatePosition);
            for (int childPos = candidatePosition + 1; childPos < refactoringCandidates.size(); childPos++) {
                worseCandidate = refactoringCandidates.get(childPos);
                if (isWorseEmbracedCandidate(candidate, worseCandidate)) {
                    removalCandidates.add(worseCandidate);
                }
            }
        }
        refactoringCandidates.removeAll(removalCandidates);
    }

    private static boolean isWorseEmbracedCandidate(ExtractMethodCandidate candidate, ExtractMethodCandidate worseCandidate) {
        return worseCandidate.getStartLine() >= candidate.getStartLine()
                && worseCandidate.getEndLine() <= candidate.getEndLine()
                && worseCandidate.getInputParameters().containsAll(candidate.getInputParameters())
                && worseCandidate.getReturnParameters().containsAll(candidate.getReturnParameters());
    }

    /**
     * Sorts candidates descending according to their scores.
     */
    public void sortCandidates() {
        if (refactoringCandidates.isEmpty()) {
            return;
        }
        // Uses the reverse of the candidates' natural ordering.
        Collections.sort(refactoringCandidates, Collections.reverseOrder());
    }

    private void optimizeListOfCandidates() {
        sortCandidates();
        // Negatives are removed only when the top entry is non-negative; otherwise every candidate
        // is kept, negatives included.
        if (!refactoringCandidates.isEmpty() && refactoringCandidates.get(0).getScore() >= 0) {
            // if the best candidate is negative, there are no good candidates
            removeNegativeCandidates();
        }
        // Runs after sorting, so in each compared pair the embracing candidate ranks no lower than
        // the one it may remove.
        removeWorseEmbracedCandidates();
    }
}
