/*
 * Serves branch coverage for one code element by pairing its merged line coverage with the
 * branches found in its tokens. An architecture prefix is stripped from the path first, and paths
 * ignored for coverage get an object with two empty lists. Otherwise the same history point is
 * used to load coverage and to open the token index. A converter that sees both the line coverage
 * and the branch list marks each branch covered or uncovered. Both lists are sorted before being
 * serialized as JSON.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testcoverage.BranchCoverageToCoverableLinesAdjuster;
import com.melnevo.index.testcoverage.CoverableBranchAnalyzer;
import com.melnevo.index.testcoverage.LineCoverageToBranchCoverageConverter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** API for branch coverage. */
@Path("api/projects/{project}/branch-coverage")
public class BranchCoverageService extends CoverageServiceBase {

	/**
	 * Returns coverage information for the given {@link UniformPath}. The response contains an object with two
	 * attributes, a list of covered branches and a list of uncovered branches.
	 * 
	 * If no data is available for the path, the response has status code 204 ('No Content').
	 */
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get branch coverage", description = "Returns the branch coverage data for an element.", responses = {
			@ApiResponse(responseCode = "204", description = "No branch coverage is available for the given uniformPath."), }, tags = "Test Coverage")
	public BranchCoverageInfo getBranchCoverage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider. If this parameter is omitted every partition will be taken.") List<String> partitions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor)
			throws SolmeRioException {
		// Here we mimic the behavior of the Coverage service
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		// An ignored path still gets a non-null object with two empty lists, so the client sees an
		// empty result rather than the no-content answer that a missing element produces.
		if (isPathIgnoredForCoverage(uniformPath)) {
			// then return an empty response
			return new BranchCoverageInfo();
		}

		// The optional commit descriptor picks the history point, and loadCoverage passes it to
		// both the coverage loader and the token index so that both read the same state.
		return loadCoverage(uniformPath, partitions, determineHistoryOption(commitDescriptor));
	}

	private BranchCoverageInfo loadCoverage(UniformPath uniformPath, List<String> partitions,
			HistoryAccessOption historyAccessOption) throws SolmeRioException {
		LineCoverageInfo lineCoverageInfo = loadAndMergeCoverageData(uniformPath, partitions, historyAccessOption, false);
		// When no coverage is stored for the path, a placeholder LineCoverageInfo is used instead
		// of returning early, so the branches of the element can still be listed.
		if (lineCoverageInfo == null) {
			lineCoverageInfo = new LineCoverageInfo(-1, -1, false);
		}

		TokenElementIndex tokenElementIndex = TokenElementIndex.open(getProjectStorageSystem(), historyAccessOption);
		TokenElementInfo tokenElement = tokenElementIndex.getTokenElement(uniformPath.toString());
		// No token element means the path is unknown at that history point; returning null lets
		// the JAX-RS runtime answer with 204 No Content, as the endpoint documents.
		if (tokenElement == null) {
			return null;
		}

		CoverableBranchAnalyzer analyzer = new CoverableBranchAnalyzer();
		// Branches are taken from the element's tokens alone, so the list does not depend on
		// whether any coverage was recorded.
		List<CodeBranch> codeBranches = analyzer.extractBranchInfo(tokenElement).getCodeBranches();
		// For paths that this check accepts, the branch list is narrowed using the line coverage,
		// and the reassignment means the converter and the loop below both work on the filtered
		// list.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath.toString())) {
			codeBranches = BranchCoverageToCoverableLinesAdjuster.filterCoverableBranches(codeBranches,
					lineCoverageInfo);
		}

		// The converter is built only after filtering, so it judges exactly the branches the loop
		// iterates over.
		LineCoverageToBranchCoverageConverter manager = new LineCoverageToBranchCoverageConverter(lineCoverageInfo,
				codeBranches);

		BranchCoverageInfo branchCoverageInfo = new BranchCoverageInfo();

		for (CodeBranch branch : codeBranches) {
			CodeBranchInfo codeBranch = new CodeBranchInfo(branch);
			// Each branch goes into exactly one of the two lists, so their sizes always add up to
			// the number of branches analysed.
			if (manager.isBranchCovered(branch)) {
				branchCoverageInfo.coveredBranches.add(codeBranch);
			} else {
				branchCoverageInfo.uncoveredBranches.add(codeBranch);
			}
		}

		// Sorting makes the output independent of the analyzer's order; for example, branches
		// (5-7, "b"), (5-7, null) and (3-4, "a") come out as 3-4 "a", then 5-7 null, then 5-7 "b".
		branchCoverageInfo.coveredBranches.sort(CodeBranchInfo.STABLE_COMPARATOR);
		branchCoverageInfo.uncoveredBranches.sort(CodeBranchInfo.STABLE_COMPARATOR);
		return branchCoverageInfo;
	}

	/**
	 * Contains a list of covered branches and a list of uncovered branches.
	 */
	public static class BranchCoverageInfo {

		/** Covered branches. */
		@JsonProperty("coveredBranches")
		private final List<CodeBranchInfo> coveredBranches;

		/** Uncovered branches. */
		@JsonProperty("uncoveredBranches")
		private final List<CodeBranchInfo> uncoveredBranches;

		/** Creates a new instance with two empty lists of code branches. */
		public BranchCoverageInfo() {
			// Both lists must be mutable because loadCoverage appends to and sorts these fields
			// directly.
			this.coveredBranches = new ArrayList<>();
			this.uncoveredBranches = new ArrayList<>();
		}
	}

	/**
	 * Contains the start and the end line of a code branch.
	 */
	public static class CodeBranchInfo {

		/**
		 * The order is start line, then end line, then decision. Null decisions sort before
		 * non-null ones, so a branch without a decision does not make the comparison throw.
		 */
		private static final Comparator<CodeBranchInfo> STABLE_COMPARATOR = Comparator
				.comparingInt((CodeBranchInfo x) -> x.startLine)
				.thenComparingInt(x -> x.endLine)
				.thenComparing(x -> x.decision, Comparator.nullsFirst(Comparator.naturalOrder()));

		/** StartLine. */
		@JsonProperty("startLine")
		private final int startLine;

		/** EndLine. */
		@JsonProperty("endLine")
		private final int endLine;

		/** Decision. */
		@JsonProperty("decision")
		private final @Nullable String decision;

		/** Constructor. */
		private CodeBranchInfo(CodeBranch codeBranch) {
			// Only the start line, end line and decision of the branch are copied, so the response
			// carries no reference to the analyzer's objects.
			this.startLine = codeBranch.getStartLine();
			this.endLine = codeBranch.getEndLine();
			this.decision = codeBranch.getDecision();
		}

		/** Constructor used to create instances from JSON. */
		@JsonCreator
		private CodeBranchInfo(@JsonProperty("startLine") int startLine,
				@JsonProperty("endLine") int endLine,
				@JsonProperty("decision") String decision) {
			// Uses the same property names as serialization, so a serialized instance can be read
			// back unchanged.
			this.startLine = startLine;
			this.endLine = endLine;
			this.decision = decision;
		}
	}

}
