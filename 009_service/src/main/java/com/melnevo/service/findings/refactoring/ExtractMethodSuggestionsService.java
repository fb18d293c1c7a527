/*
 * Serves a GET endpoint that suggests extract method refactorings for one finding at an optional
 * commit. It loads the finding from the tracked-findings index, rebuilds the enclosing method from
 * the file's shallow entities and control-flow graphs, and runs ExtractMethodCandidatesDeterminer
 * on it. It then turns the best-first prefix of the candidates into RefactoringSuggestions,
 * together with the method's line span. A missing finding yields NotFoundException; a
 * SolmeRioException is logged and yields null.
 */
package com.melnevo.service.findings.refactoring;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.StructuringConfiguration;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Resource to handle requests regarding extract method refactoring suggestions.
 */
@Path("api/projects/{project}/findings/{findingId}/extract-method-suggestions")
public class ExtractMethodSuggestionsService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns extract method refactoring suggestions for a finding.
	 */
	@GET
	@Operation(summary = "Get refactoring suggestions", description = "Returns extract method refactoring suggestions" +
			" for a given finding as a sorted list (best-first) of refactoring suggestions for the method with the " +
			"given finding.", responses = {@ApiResponse(responseCode = "204", description = "No suggestions could be " +
			"determined.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RefactoringSuggestions getRefactoringSuggestions(
			@Parameter(description = "The finding for which to suggest possible refactorings")
			@PathParam("findingId") String findingId,
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The same history option is used for the findings index and the content index, so the
		// finding and the code are read from the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		TrackedFinding finding = findingsIndex.getFinding(findingId);
		if (finding == null) {
			throw new NotFoundException("No finding with id '" + findingId + "' found");
		}

		// Only SolmeRioException is caught here; assertion failures and index errors from
		// obtainMethod propagate to the caller.
		try {
			Method method = obtainMethod(historyAccessOption, finding);
			return determineExtractMethodSuggestions(method, finding);
		} catch (SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
			// A null return gives JAX-RS an empty response, which matches the documented 204
			// answer.
			return null;
		}
	}

	private static RefactoringSuggestions determineExtractMethodSuggestions(Method method, TrackedFinding finding) {
		// Line trimming applies only to nesting-depth findings.
		ExtractMethodCandidatesDeterminer determiner =
				new ExtractMethodCandidatesDeterminer(method, determineLineNumberForNestingDepthFindings(finding));

		// Candidates are sorted best-first; their number is limited, see
		// ExtractMethodSuggestionConstants#MAXIMAL_NUMBER_OF_GENERATED_CANDIDATES.
		List<ExtractMethodCandidate> candidates = determiner.getRefactoringCandidates();

		// The number of suggestions depends on the method length, but is at least a minimal number of candidates.
		int appropriateNumberOfCandidates =
				(int) (method.getLength() * ExtractMethodSuggestionConstants.RATE_OF_CANDIDATES_PER_LINE);
		// Example: a method of length 45 gives (int) 4.5 = 4, and max(4, 3) = 4; a method of
		// length 20 gives 2, which is raised to 3. The min on the next line then caps this at the
		// number of candidates actually found.
		int upperBoundForNumberOfCandidates = Math.max(appropriateNumberOfCandidates,
				ExtractMethodSuggestionConstants.MINIMAL_NUMBER_OF_SUGGESTED_CANDIDATES);
		int numberOfCandidates = Math.min(upperBoundForNumberOfCandidates, candidates.size());

		List<RefactoringSuggestion> suggestions = new ArrayList<>();
		// Takes the leading candidates, which are the best-ranked ones because the determiner
		// sorted them.
		for (int i = 0; i < numberOfCandidates; i++) {
			ExtractMethodCandidate candidate = candidates.get(i);
			suggestions.add(new RefactoringSuggestion(candidate));
		}
		int methodStartLine = method.getEntity().getStartLine();
		int methodEndLine = method.getEntity().getEndLine();

		return new RefactoringSuggestions(suggestions, methodStartLine, methodEndLine);
	}

	/**
	 * For a nesting-depth finding, candidates must contain the finding's start line; any other
	 * finding type disables the filter through INVALID_LINE.
	 */
	private static int determineLineNumberForNestingDepthFindings(TrackedFinding finding) {
		if (finding.getTypeId().equals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID)) {
			return TrackedFindingUtils.getStartLine(finding);
		}
		return ExtractMethodSuggestionConstants.INVALID_LINE;
	}

	private Method obtainMethod(HistoryAccessOption historyAccessOption, TrackedFinding finding)
			throws SolmeRioException {
		String uniformPath = finding.getLocation().getUniformPath();

		TokenElementIndex tokenElementIndex =
				ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption, getProjectStorageSystem());

		TokenElementInfo tokenElement = tokenElementIndex.getTokenElement(uniformPath);

		// Fails with an assertion, not a SolmeRioException, so this case does not produce the null
		// answer.
		CCSMAssert.isNotNull(tokenElement, "Expected token element to exist: " + uniformPath);

		List<ShallowEntity> shallowEntities = tokenElement.getRawShallowEntities();
		int findingStartLine = TrackedFindingUtils.getStartLine(finding);
		int findingEndLine = TrackedFindingUtils.getEndLine(finding);
		// Classes are chosen by the finding's start and end lines, and their attributes are passed
		// to Method as its global variables.
		List<ShallowEntity> classEntities =
				ShallowParsingUtils.getClassEntities(shallowEntities, findingStartLine, findingEndLine);
		List<String> globalVariables = ShallowParsingUtils.getClassAttributes(classEntities);

		List<ControlFlowGraph> graphs = getControlFlowGraphs(tokenElement, shallowEntities);
		// The lookup below sees the graphs in the reverse of the order CFGConstructor returned
		// them.
		Collections.reverse(graphs);

		ControlFlowGraph methodCfg = TrackedFindingUtils.getControlFlowGraphOfMethodFromFinding(graphs, finding);

		// get(0) needs at least one METHOD entity in the graph; an empty list throws
		// IndexOutOfBoundsException, which is not turned into the null answer.
		ShallowEntity methodEntity = ShallowEntityTraversalUtils
				.listEntitiesOfType(methodCfg.getEntities(), EShallowEntityType.METHOD)
				.get(0);
		return new Method(methodEntity, globalVariables, methodCfg);
	}

	private static List<ControlFlowGraph> getControlFlowGraphs(TokenElementInfo tokenElement,
			List<ShallowEntity> shallowEntities) throws SolmeRioException {
		List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(tokenElement.getLanguage(),
				tokenElement.getUniformPath(), shallowEntities);
		// An empty result is turned into a SolmeRioException so the request answers with null, not
		// an error.
		if (graphs.isEmpty()) {
			throw new SolmeRioException("Could not obtain any control flow graphs from tokenElement " +
					tokenElement.toString() + " and shallowEntities " + shallowEntities.toString());
		}
		return graphs;
	}

}
