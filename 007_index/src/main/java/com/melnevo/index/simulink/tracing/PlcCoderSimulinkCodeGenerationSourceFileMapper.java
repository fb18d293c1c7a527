package com.melnevo.index.simulink.tracing;

import com.melnevo.index.comment_analysis.utils.CommentUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Maps tracing comments in PlcCoder generated code to Simulink locations. */
public class PlcCoderSimulinkCodeGenerationSourceFileMapper {

	public static List<SimulinkSourceFileMapper.TracingBeacon> generateTracingBeaconsForPlcCoder(
			TokenElementInfo sourceElement, SimulinkPlcCoderTraceIndex plcCoderTraceIndex) throws StorageException {
		// Each pair holds a trace tag and the model location it stands for.
		PairList<String, QualifiedNameLocation> plcCoderTraceLinks = plcCoderTraceIndex.getAllTraces();
		if (plcCoderTraceLinks.isEmpty()) {
			// Shortcut: without any trace links, we don't need to look at the source file.
			return Collections.emptyList();
		}

		PairList<IToken, List<ElementLocation>> tracingCommentsToTargetLocationsMap = new PairList<>();
		List<IToken> commentTokens = CommentUtils.getCommentTokens(sourceElement.getTokens());
		for (IToken comment : commentTokens) {
			// A comment links to every location whose tag appears anywhere in its text, so one
			// comment can hold several targets.
			List<ElementLocation> targetLocations = plcCoderTraceLinks
					.filter((tag, location) -> comment.getText().contains(tag)).stream()
					.map(ImmutablePair::getSecond).collect(Collectors.toList());
			if (!targetLocations.isEmpty()) {
				tracingCommentsToTargetLocationsMap.add(comment, targetLocations);
			}
		}

		// Only comments carrying a trace tag can end a region; plain comments are ignored as end
		// markers.
		List<IToken> tracingRelevantComments = tracingCommentsToTargetLocationsMap.extractFirstList();
		List<SimulinkSourceFileMapper.TracingBeacon> beaconsInSourceFile = new ArrayList<>();
		List<ShallowEntity> entities = sourceElement.getShallowEntitiesWithoutPreprocessorTokens();
		for (Pair<IToken, List<ElementLocation>> entry : tracingCommentsToTargetLocationsMap) {
			IToken comment = entry.getFirst();
			if (isScopeEndComment(comment)) {
				continue;
			}

			// The traced region starts on the line after the comment.
			int startLine = comment.getLineNumber() + 1;

			// If we don't know where the commented region ends, we assume that it lasts "forever".
			int endLine = determineCommentRegionEndLine(comment, entities, tracingRelevantComments);
			beaconsInSourceFile.add(new SimulinkSourceFileMapper.TracingBeacon(startLine, endLine, entry.getSecond()));
		}
		return beaconsInSourceFile;
	}

	/**
	 * Scope-end comments (like "(* End of MATLAB Function 'Subsystem/mid1': '<S7>:1' *)") are ignored, as they do not
	 * start a traced region.
	 */
	private static boolean isScopeEndComment(IToken comment) {
		return comment.getText().startsWith("(* End of ");
	}

	/**
	 * Returns the line of the first relevant comment at or after the end of the code entity following the given
	 * comment, or {@link Integer#MAX_VALUE} if there is none.
	 */
	private static int determineCommentRegionEndLine(IToken comment,
			List<ShallowEntity> entities, List<IToken> commentTokens) {
		// Looks for the code entity that starts after the comment; if there is none, the region is
		// left open.
		Optional<ShallowEntity> nextCodeEntity = ShallowEntityTraversalUtils
				.findEntityForLine(comment.getLineNumber() + 1, entities, true);
		if (nextCodeEntity.isEmpty()) {
			return Integer.MAX_VALUE;
		}

		for (IToken commentToken : commentTokens) {
			// The first tagged comment on or after that entity's end closes the region; this
			// depends on the comments being in file order.
			if (commentToken.getLineNumber() >= nextCodeEntity.get().getEndLine()) {
				return commentToken.getLineNumber();
			}
		}

		return Integer.MAX_VALUE;
	}

}
