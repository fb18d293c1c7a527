/*
 * Lists the methods that test gap analysis marks as untested for the merge request, using the
 * source head commit, the merge base and the index layer. checkPreconditions refuses to proceed
 * while the merge request's build pipeline is incomplete. expand then loads the gap info and
 * returns a fixed sentence when there are no untested methods; otherwise it groups them into
 * changed and added sections. StorageException and BranchPointNotFoundException are both rethrown
 * as MacroExpansionException.
 */
package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Expander for the test gaps macro.
 * <p>
 * Calculates test gaps (untested methods) for the merge request and lists the untested methods.
 */
@NullMarked
public class TestGapsExpander extends MacroExpanderBase {

	@Override
	public void checkPreconditions(MacroExpansionContext context) throws MacroExpansionException {
		// This check looks only at the build pipeline state of the merge request, not at the macro
		// parameter.
		if (!context.getMergeRequest().buildPipelineInfo.isBuildComplete()) {
			throw new MacroExpansionException(
					"Test gap analysis cannot be performed while the build pipeline is incomplete. Please wait for all relevant build jobs to complete.");
		}
	}

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		MergeRequestTestGapInfo testGapInfo = loadTestGapInfo(context);
		List<AssessedMethodData> assessedMethods = testGapInfo.untestedMethods();

		// The fixed sentence is returned only when the list itself is empty, before any filtering
		// by state.
		if (assessedMethods.isEmpty()) {
			return "No test gaps were detected in this merge request.";
		}

		return formatUntestedMethods(assessedMethods);
	}

	private static String formatUntestedMethods(List<AssessedMethodData> assessedMethods) {
		// Only the states UNTESTED_CHANGE and UNTESTED_ADDITION are printed; methods in any other
		// state are left out of both sections.
		List<AssessedMethodData> changedMethods = assessedMethods.stream()
				.filter(m -> m.getTestGapState() == ETestGapState.UNTESTED_CHANGE).toList();

		List<AssessedMethodData> addedMethods = assessedMethods.stream()
				.filter(m -> m.getTestGapState() == ETestGapState.UNTESTED_ADDITION).toList();

		StringBuilder result = new StringBuilder();

		// The changed section always comes before the added section, whatever the order of the
		// input list.
		if (!changedMethods.isEmpty()) {
			result.append("Untested changed methods:\n");
			changedMethods.forEach(m -> result.append("- ").append(formatMethod(m)).append("\n"));
		}

		if (!addedMethods.isEmpty()) {
			// The empty separator line is added only when the changed section was written before.
			if (!result.isEmpty()) {
				result.append("\n");
			}
			result.append("Untested added methods:\n");
			addedMethods.forEach(m -> result.append("- ").append(formatMethod(m)).append("\n"));
		}

		// Every item ends with a newline, so stripTrailing removes the last one. For example, one
		// changed method with path P and name m yields "Untested changed methods:", a newline, and
		// "- P: m".
		return result.toString().stripTrailing();
	}

	private static MergeRequestTestGapInfo loadTestGapInfo(MacroExpansionContext context) throws MacroExpansionException {
		try {
			CommitDescriptor sourceCommit = context.getSourceHeadCommit();
			MergeBaseInfo mergeBase = context.getMergeBase();

			return TgaRequestUtils.calculateTestGapsForMergeRequest(
					sourceCommit,
					context.getMergeRequestIdentifier(),
					mergeBase,
					context.getIndexLayer(),
					context.getProjectId()
			);
		} catch (StorageException e) {
			throw new MacroExpansionException("Failed to load test gap information", e);
		} catch (BranchPointNotFoundException e) {
			// The merge request identifier is included in the message so that the failing request
			// can be identified from the error alone.
			throw new MacroExpansionException(
					"Could not calculate test gaps for merge request "
							+ context.getMergeRequestIdentifier()
							+ " due to missing branch point",
					e
			);
		}
	}

	private static String formatMethod(AssessedMethodData method) {
		// The uniform path of the method's location is used, followed by a colon and the bare
		// method name.
		String path = method.getLocation().getUniformPath().toString();
		String methodName = method.getMethodName();
		return path + ": " + methodName;
	}
}
