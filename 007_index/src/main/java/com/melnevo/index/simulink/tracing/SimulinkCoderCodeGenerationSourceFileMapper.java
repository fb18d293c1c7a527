package com.melnevo.index.simulink.tracing;

import com.melnevo.index.comment_analysis.utils.CommentUtils;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Extracts the tracing information from SLC-generated C code.
 * <p>
 * The Simulink Coder already tries to provide some simple tracing in its generated code. This class extracts
 * syntactic elements (like if-statements) that are directly preceded with such a tracing comment. It calls these
 * syntactic elements "tracing beacons", as this is what the developers put into the code to make itself traceable.
 */
public class SimulinkCoderCodeGenerationSourceFileMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/* Constants to identify different types of IF statements in the code */
	private static final Set<String> IF_SUBTYPES = CollectionUtils.asHashSet("if", "else", "else if");

	/**
	 * Creates one beacon per comment that holds at least one recognized link. The caller must pass
	 * an element whose model name can be found, because the Optional from extractModelName is
	 * unwrapped without a check.
	 */
	public static @NonNull List<SimulinkSourceFileMapper.TracingBeacon> generateTracingBeacons(TokenElementInfo sourceElement,
																							   SimulinkModelInfoIndex modelInfoIndex,
																							   TracelinkAbbreviationIndex tracelinkAbbreviationIndex, ElementLocation baseLocation) throws StorageException {
		String modelName = SimulinkCoderGeneratorTracingUtils.extractModelName(sourceElement).get();
		List<SimulinkSourceFileMapper.TracingBeacon> newBeacons = new ArrayList<>();
		List<ShallowEntity> entities = sourceElement.getShallowEntitiesWithoutPreprocessorTokens();
		for (IToken comment : CommentUtils.getCommentTokens(sourceElement.getTokens())) {
			List<String> targetIds = extractTargetIds(comment.getText(), modelName, tracelinkAbbreviationIndex);
			if (targetIds.isEmpty()) {
				// this comment does not contain any Simulink tracing information and can thus be ignored
				continue;
			}
			List<ElementLocation> targetLocations = CollectionUtils.mapWithException(targetIds,
					targetId -> resolveSimulinkElementLocation(targetId, baseLocation, modelInfoIndex));

			// the code block the tracing comment points at always starts on the line after the comment
			int startLine = comment.getLineNumber() + 1;
			// If there is no code block associated with this comment (as a comment at the very end of the file), we set
			// the code's end line to the maximum integer so we always match
			int endLine = Integer.MAX_VALUE;

			// The entity that covers the line right after the comment decides where the beacon
			// ends. If no entity is found, endLine stays Integer.MAX_VALUE.
			Optional<ShallowEntity> scopeEntity = ShallowEntityTraversalUtils
					.findEntityForLine(comment.getLineNumber() + 1, entities);
			if (scopeEntity.isPresent()) {
				endLine = scopeEntity.get().getEndLine();
				// sometimes, the simulink coder also traces entire if-statements, if we detect this happening, we also
				// set the entity's start line accordingly as it belongs to the traced elements
				if (commentIsInFirstOrLastLineOfIfEntity(comment, scopeEntity.get())) {
					startLine = scopeEntity.get().getStartLine();
				}
			}
			newBeacons.add(new SimulinkSourceFileMapper.TracingBeacon(startLine, endLine, targetLocations));
		}
		return newBeacons;
	}

	/**
	 * To recognize when the developers might be annotating an entire IF statement, we check for the following cases:
	 *
	 * <pre>
	 *         if(L1) // %<IF_trace>
	 *         {
	 *             ...
	 *         } // %<IF_trace>
	 * </pre>
	 */
	private static boolean commentIsInFirstOrLastLineOfIfEntity(IToken comment, ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.STATEMENT && IF_SUBTYPES.contains(entity.getSubtype())) {
			if (entity.hasChildren()) {
				// is located on the line after the last token of the IF's head
				List<IToken> ownStartTokens = entity.ownStartTokens();
				// This matches a comment on the line after the head's last token, such as the
				// brace line. An empty head never matches.
				return !ownStartTokens.isEmpty() && CollectionUtils.getLast(ownStartTokens)
						.getLineNumber() + 1 == comment.getLineNumber();
			} else {
				// For an IF without children, this matches when the comment's last line sits right
				// before the entity's last line. For example, a one-line comment on line 10
				// matches an entity ending on line 12.
				return comment.getLineNumber() + StringUtils.countLines(comment.getText()) ==
						entity.getEndLine() - 1;
			}
		}
		return false;
	}

	/**
	 * Returns a QualifiedNameLocation based on the given path. If the path contains an embedded library linkage,
	 * returns a QualifiedNameLocation restricted with the name of the deepest embedded library being referenced. If the
	 * result is also in the index, returns the corresponding ElementLocation. If any of the above steps fail, returns
	 * the provided base location.
	 */
	public static ElementLocation resolveSimulinkElementLocation(String targetElementId, ElementLocation baseLocation,
																 SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// An unresolvable link, or one missing from the index, still produces a location (the base
		// location), so every target id yields exactly one entry.
		Optional<QualifiedNameLocation> potentialLocation = resolveEmbeddedLibraryPath(targetElementId,
				modelInfoIndex.getModelNamesToPathMap());
		if (potentialLocation.isPresent()) {
			Optional<ElementLocation> resolvedLocation = modelInfoIndex.resolve(potentialLocation.get());
			if (resolvedLocation.isPresent()) {
				return resolvedLocation.get();
			}
		}
		return baseLocation;
	}

	/**
	 * Returns a QualifiedNameLocation if the path contains a valid model name reference, returns
	 * <code>Optional.empty()</code> otherwise.
	 */
	@VisibleForTesting
	static Optional<QualifiedNameLocation> resolveEmbeddedLibraryPath(String path,
																	  Map<String, String> validModelNamesToPaths) {
		String[] pathElements = path.split(UniformPathUtils.SEPARATOR);
		int pathElementsLength = pathElements.length;

		// Iterate through all path elements and see if one of them leads to a valid model
		for (int i = pathElementsLength - 1; i >= 0; i--) {
			// The string "$bdroot" refers to the root element of the model hierarchy, so it cannot refer to an embedded
			// library that is contained in a model. By excluding this, we prevent a lot of sneaky errors where single
			// blocks have the same name as entire models
			if (pathElements[i].equals("$bdroot")) {
				continue;
			}
			// The prefix check ignores case, so "lib_X" and "LIB_X" both reduce to "X".
			String pathElement = StringUtils.stripPrefixIgnoreCase(pathElements[i], "Lib_");
			for (String modelName : SimulinkModelInfoIndex.createAlternativeModelNames(pathElement)) {
				if (validModelNamesToPaths.containsKey(modelName)) {
					String modelPath = validModelNamesToPaths.get(modelName);
					// Only the elements after the matched model are kept, relative to that model.
					// The first alternative name found in the map decides the result.
					return Optional.of(new QualifiedNameLocation(
							SimulinkModelInfoIndex.makePath(modelName, ArrayUtils.subarray(pathElements, i + 1,
									pathElementsLength)), modelPath));
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Extracts the Simulink model element ids from the given comment text and resolves them using the abbreviation
	 * index, if possible.
	 */
	private static List<String> extractTargetIds(String commentText, String modelName,
												 TracelinkAbbreviationIndex tracelinkAbbreviationIndex) throws StorageException {
		List<String> resolvedLinks = new ArrayList<>();
		Matcher matcher = SimulinkSourceFileMapper.CODE_LINK_PATTERN.matcher(commentText);
		// One comment can hold several links. A link that cannot be resolved is logged and
		// skipped, and the other links are still kept.
		while (matcher.find()) {
			Optional<String> codeLink = resolveCodeLink(matcher.group(1), modelName, tracelinkAbbreviationIndex);
			if (codeLink.isPresent()) {
				resolvedLinks.add(codeLink.get());
			} else {
				LOGGER.warn("Encountered abbreviated path " + matcher.group(1) + " for model " + modelName
						+ ", which can not be resolved using the abbreviation index.");
			}
		}
		return resolvedLinks;
	}

	/**
	 * Resolves an abbreviated code link to its full form. Links whose first part is not an abbreviation in angle
	 * brackets are returned unchanged.
	 */
	public static Optional<String> resolveCodeLink(String codeLink, String modelName,
												   TracelinkAbbreviationIndex tracelinkAbbreviationIndex) throws StorageException {
		// Colons are turned into slashes first, so the first segment can be split off as if it
		// were a path.
		codeLink = replaceColonsWithSlashes(codeLink);
		String firstPart = UniformPathUtils.extractProject(codeLink);
		if (!firstPart.startsWith("<")) {
			return Optional.of(codeLink);
		}
		// This drops the first and last characters of a segment that starts with "<". For "<ab>",
		// the abbreviation is "ab".
		String abbreviation = firstPart.substring(1, firstPart.length() - 1);
		// Returns empty when the abbreviation cannot be replaced. The caller logs this and skips
		// the link.
		return tracelinkAbbreviationIndex.replaceAbbreviation(codeLink, modelName, abbreviation);

	}

	/**
	 * Converts colons in a code link to slashes.
	 */
	@VisibleForTesting
	static String replaceColonsWithSlashes(String codeLink) {
		return codeLink.replace(':', '/');
	}

}
