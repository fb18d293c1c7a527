/*
 * Registers links from comments in generated code to Simulink model locations, with the path
 * chosen by the target's language. For IEC 61131 code, all trace tags from the PlcCoder trace
 * index are candidates, and a comment part links to the trace whose tag appears earliest in it.
 * For C or C++ code, a model name is extracted from the target and resolved to a model file
 * through alternative names. Comments are then matched against the code link pattern and resolved
 * via the abbreviation index to element locations. Both paths hand a linker to the target's
 * mapCommentParts.
 */
package com.melnevo.index.simulink.tracing;

import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.code_links.ICodeLinkProvider;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/** Provides links from Simulink tracing comments in generated code to the Simulink model locations. */
public class SimulinkCodeTraceLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption onHistoryCommit) throws StorageException {
		// The full trace list is loaded once here and passed to the linker, so every comment is
		// checked against every tag.
		if (targetInfo.getLanguage() == ELanguage.IEC61131) {
			SimulinkPlcCoderTraceIndex plcCoderTraceIndex = projectStorageSystem
					.openProjectIndex(SimulinkPlcCoderTraceIndex.class, onHistoryCommit);
			targetInfo.mapCommentParts(new PlcCoderCommentPartLinker(plcCoderTraceIndex.getAllTraces()));
		}

		// C and C++ code is linked only when the project has the index named here; otherwise no
		// links are added for it.
		if (targetInfo.getLanguage().isCppOrC() && projectStorageSystem.hasIndex("simulink-tracelink-abbr")) {
			generateLinksForBmwCodeGeneration(targetInfo, projectStorageSystem, onHistoryCommit);
		}
	}

	private static void generateLinksForBmwCodeGeneration(FormattedTokenElementInfo targetInfo,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption onHistoryCommit) throws StorageException {
		// Without a model name there is nothing to resolve the comments against, so no linker is
		// registered.
		Optional<String> modelName = SimulinkCoderGeneratorTracingUtils.extractModelName(targetInfo);
		if (modelName.isEmpty()) {
			return;
		}

		SimulinkModelInfoIndex modelInfoIndex = projectStorageSystem
				.openProjectIndex(SimulinkModelInfoIndex.class, onHistoryCommit);
		Optional<String> uniformPath = findBestUniformPathForBmwModelName(modelName.get(), modelInfoIndex);
		if (uniformPath.isEmpty()) {
			// No model found, so we can't resolve any Simulink locations.
			return;
		}

		// The base location covers the whole model file found above and is handed to
		// resolveSimulinkElementLocation for each link.
		ElementLocation baseLocation = new ElementLocation(uniformPath.get());

		TracelinkAbbreviationIndex tracelinkAbbreviationIndex = projectStorageSystem
				.openProjectIndex(TracelinkAbbreviationIndex.class, onHistoryCommit);
		targetInfo.mapCommentParts(new SimulinkTraceLinkResolver(modelName.get(), baseLocation, modelInfoIndex,
				tracelinkAbbreviationIndex));
	}

	private static Optional<String> findBestUniformPathForBmwModelName(String modelName,
			SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// Starts empty so that an empty result is returned when no alternative name yields a path.
		// The loop stops at the first alternative name with any paths, and only the first of those
		// paths is used, even if the name maps to several files.
		List<String> uniformPaths = Collections.emptyList();
		for (String alternativeModelName : SimulinkModelInfoIndex.createAlternativeModelNames(modelName)) {
			uniformPaths = modelInfoIndex.getUniformPathsForModelName(alternativeModelName);
			if (!uniformPaths.isEmpty()) {
				// We found a match. We don't consider any more, best-effort.
				break;
			}
		}
		if (uniformPaths.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(uniformPaths.get(0));
	}

	private static class SimulinkTraceLinkResolver
			implements FormattedTokenElementInfo.ICommentPartLinker<StorageException> {
		private final String modelName;
		private final ElementLocation baseLocation;
		private final SimulinkModelInfoIndex modelInfoIndex;
		private final TracelinkAbbreviationIndex tracelinkAbbreviationIndex;

		public SimulinkTraceLinkResolver(String modelName, ElementLocation baseLocation,
				SimulinkModelInfoIndex modelInfoIndex, TracelinkAbbreviationIndex tracelinkAbbreviationIndex) {
			this.modelName = modelName;
			this.baseLocation = baseLocation;
			this.modelInfoIndex = modelInfoIndex;
			this.tracelinkAbbreviationIndex = tracelinkAbbreviationIndex;
		}

		@Override
		public Optional<FormattedTokenElementInfo.CommentPartLink> extractLink(String commentContent)
				throws StorageException {
			// find() takes only the first match, so a comment holding several code links yields at
			// most one link.
			Matcher matcher = SimulinkSourceFileMapper.CODE_LINK_PATTERN.matcher(commentContent);
			if (!matcher.find()) {
				return Optional.empty();
			}

			// matcher.group(0) refers to the full match of the pattern, while group(1) refers to the
			// first group of the pattern. We always use group(1) to only refer to the actual Simulink code
			// information, instead of the surrounding context.
			Optional<String> resolved = SimulinkCoderCodeGenerationSourceFileMapper
					.resolveCodeLink(matcher.group(1), modelName, tracelinkAbbreviationIndex);

			if (!resolved.isPresent()) {
				return Optional.empty();
			}

			ElementLocation linkLocation = SimulinkCoderCodeGenerationSourceFileMapper.resolveSimulinkElementLocation(
					resolved.get(), baseLocation, modelInfoIndex);
			// The offsets come from group 1, so the link spans only the captured Simulink part and
			// not the surrounding context in group 0.
			return Optional.of(new FormattedTokenElementInfo.CommentPartLink(matcher.start(1), matcher.end(1), linkLocation));
		}
	}

	private static class PlcCoderCommentPartLinker
			implements FormattedTokenElementInfo.ICommentPartLinker<NeverThrownRuntimeException> {
		private final PairList<String, QualifiedNameLocation> plcCoderCodeToModelTraces;

		private PlcCoderCommentPartLinker(PairList<String, QualifiedNameLocation> plcCoderCodeToModelTraces) {
			this.plcCoderCodeToModelTraces = plcCoderCodeToModelTraces;
		}

		@Override
		public Optional<FormattedTokenElementInfo.CommentPartLink> extractLink(String commentContent) {
			// -1 means that no tag has matched yet, so the first found tag is always taken.
			int smallestMatchOffset = -1;
			FormattedTokenElementInfo.CommentPartLink result = null;
			for (Pair<String, QualifiedNameLocation> entry : plcCoderCodeToModelTraces) {
				int matchStart = commentContent.indexOf(entry.getFirst());
				// Equal offsets are not skipped, so on a tie the later entry in the list wins.
				// Example: tag A found at 10 is taken, then tag B at 3 replaces it, then tag C at
				// 7 is skipped because 3 < 7.
				if (matchStart == -1 || smallestMatchOffset != -1 && smallestMatchOffset < matchStart) {
					// We want the link as early as possible in the comment.
					continue;
				}

				result = new FormattedTokenElementInfo.CommentPartLink(matchStart,
						matchStart + entry.getFirst().length(), entry.getSecond());
				smallestMatchOffset = matchStart;
			}
			// result is still null when no tag occurs in the comment, which gives an empty
			// Optional.
			return Optional.ofNullable(result);
		}
	}
}
