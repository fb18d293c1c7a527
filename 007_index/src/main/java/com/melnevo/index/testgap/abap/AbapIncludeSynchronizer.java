package com.melnevo.index.testgap.abap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Keeps the {@link AbapIncludeIndex} up to date with the includes of added,
 * changed and deleted abap files.
 */

public class AbapIncludeSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Paths are handled in chunks of this size so each bulk index read and write stays bounded.
	 */
	private static final int BATCH_SIZE = 500;
	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex oldContentIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapIncludeIndex includeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex lookupIndex;

	/**
	 * Handles modified abap node deltas, i.e. additions, changes and removals of
	 * nodes.
	 */
	@Override
	public void execute() throws StorageException {
		for (List<String> deletedPathsInBatch : Lists.partition(contentDelta.getDeletedKeysAsStrings(), BATCH_SIZE)) {
			// Remove entries for abap files that are in the index (as source) but that no
			// longer exist
			List<TokenElementInfo> deletedFiles = oldContentIndex.getTokenElements(deletedPathsInBatch);
			List<String> pathsToRemoveIncludesFor = new ArrayList<>();
			// getTokenElements returns entries in the order of the requested paths, so index i
			// pairs a path with its element.
			for (int i = 0; i < deletedPathsInBatch.size(); i++) {
				if (deletedFiles.get(i).getLanguage() == ELanguage.ABAP) {
					pathsToRemoveIncludesFor.add(deletedFiles.get(i).getUniformPath());
				}
			}
			// An empty list makes removeIncludes touch only empty key lists.
			includeIndex.removeIncludes(pathsToRemoveIncludesFor);
		}

		for (List<String> addedOrChangedPathsInBatch : Lists.partition(contentDelta.getAddedOrChangedKeysAsStrings(),
				BATCH_SIZE)) {
			// Parse all changed files and store their outbound includes
			List<TokenElementInfo> addedOrChangedFiles = contentIndex.getTokenElements(addedOrChangedPathsInBatch);
			for (TokenElementInfo element : addedOrChangedFiles) {
				// Elements may be null for paths without content and are skipped, as are non-ABAP
				// files.
				if (element == null || element.getLanguage() != ELanguage.ABAP) {
					continue;
				}
				// storeIncludes replaces the full outbound set, so includes that were removed from
				// the file are dropped too.
				includeIndex.storeIncludes(element.getUniformPath(), getIncludesOf(element));
			}
		}
	}

	private Set<String> getIncludesOf(TokenElementInfo element) {
		List<String> includes = new ArrayList<>();
		ShallowEntity.traverse(element.getShallowEntitiesWithoutPreprocessorTokens(),
				e -> addInclude(e, includes));

		// normalize the name
		List<String> includeNames = CollectionUtils.map(includes, AbapUtils::formatAbapIdentifier);

		// resolve names to abap elements
		Set<String> targets = new HashSet<>();
		for (String name : includeNames) {
			// Names that resolve to no include target are silently dropped, so a file's stored
			// outbound set holds only resolvable paths.
			lookupObject(name).ifPresent(targets::add);
		}
		return targets;
	}

	/**
	 * Extracts include information from the given element. Continue normal traverse
	 * into all potential source elements.
	 */
	private static boolean addInclude(ShallowEntity entity, List<String> includes) {
		// Returning true continues traversal into children; an include statement is recorded and
		// not descended into.
		if (!LanguageFeatureParser.ABAP.isProgramInclude(entity)) {
			return true;
		}
		List<IToken> tokens = entity.ownStartTokens();
		// The token after the include keyword is taken as the included name, upper-cased before
		// normalization.
		includes.add(tokens.get(1).getText().toUpperCase());
		return false;
	}

	private Optional<String> lookupObject(String name) {
		// Names are looked up as a ".abap" file path; the underscore-to-hyphen form is tried only
		// when the direct name is not found.
		Optional<Pair<String, ImmutableList<String>>> lookupResult = lookupIndex.lookupPath(name + ".abap");
		if (lookupResult.isEmpty()) {
			// also try to replace "_" by "-", which is used for some abap object names
			lookupResult = lookupIndex.lookupPath(name.replace("_", "-") + ".abap");
		}
		List<String> paths = new ArrayList<>();
		if (lookupResult.isPresent()) {
			paths = lookupResult.get().getSecond();
		} else if (AbapUtils.GENERATED_BW_PROGRAM_NAME.matcher(name).matches()) {
			// Special treatment of BW objects, which start with a numerical prefix of
			// varying length.
			paths = lookupIndex.lookupSuffix(name + ").abap");
		}
		paths = CollectionUtils.filter(paths, path -> isPossibleIncludeTarget(path));
		if (paths.isEmpty()) {
			return Optional.empty();
		} else {
			if (paths.size() > 1) {
				LOGGER.error("Found multiple paths for object '" + name + "', although ABAP object names should be unique: " + paths
						+ ". File layout seems corrupted. " + "Please issue a support request.");
			}
			// When several paths match, an arbitrary one is used after logging, so the result is
			// not stable across duplicates.
			return Optional.of(CollectionUtils.getAny(paths));
		}
	}

	/**
	 * Returns whether the given path refers to an abap element that may be the
	 * target of an include.
	 */
	private static boolean isPossibleIncludeTarget(String path) {
		try {
			ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(path);
			return parsedPath.isPossibleIncludeTarget();
		} catch (SolmeRioException e) {
			LOGGER.error("Path " + path + " does not refer to a valid ABAP file path.", e);
			return false;
		}
	}
}
