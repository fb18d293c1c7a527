/*
 * Keeps the ABAP include index in step with the content delta of one analysis run, handling
 * deletions before additions and changes, in batches of 500 keys. Deleted paths are read from the
 * previous-revision content index, and ABAP ones have their include entries removed. Added or
 * changed ABAP files are read from the current content index, and their include targets are
 * recomputed and stored. Targets come from walking the file's shallow entities for program include
 * statements and resolving each name to a uniform path through the path lookup index.
 */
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
import com.melnevo.index.resource.path_lookup.PathLookupOptions;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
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
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

public class AbapIncludeSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Number of delta keys fetched from a content index per call; for example 1,200 deleted keys
	 * are handled as batches of 500, 500 and 200.
	 */
	private static final int BATCH_SIZE = 500;

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess.Named(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, name = "content")
	private TokenElementIndex oldContentIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapIncludeIndex includeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex lookupIndex;

	@Override
	public void execute() throws StorageException {

		// Deletions read the previous-revision index because the language of a removed path is
		// only known from its stored element there.
		for (List<String> deletedPathsInBatch : Lists.partition(contentDelta.getDeletedKeysAsStrings(), BATCH_SIZE)) {
			List<TokenElementInfo> deletedFiles = oldContentIndex.getTokenElements(deletedPathsInBatch);
			List<String> pathsToRemoveIncludesFor = new ArrayList<>();
			// Index i pairs each requested path with an element, so this relies on
			// getTokenElements answering in request order.
			for (int i = 0; i < deletedPathsInBatch.size(); i++) {
				if (deletedFiles.get(i).getLanguage() == ELanguage.ABAP) {
					pathsToRemoveIncludesFor.add(deletedFiles.get(i).getUniformPath());
				}
			}
			// Called once per batch, even when the batch held no ABAP files and the list is empty.
			includeIndex.removeIncludes(pathsToRemoveIncludesFor);
		}

		for (List<String> addedOrChangedPathsInBatch : Lists.partition(contentDelta.getAddedOrChangedKeysAsStrings(),
				BATCH_SIZE)) {
			List<TokenElementInfo> addedOrChangedFiles = contentIndex.getTokenElements(addedOrChangedPathsInBatch);
			for (TokenElementInfo element : addedOrChangedFiles) {
				// Paths without content in the current index come back as null and are skipped;
				// the include set is stored under the including file's own uniform path.
				if (element != null && element.getLanguage() == ELanguage.ABAP) {
					includeIndex.storeIncludes(element.getUniformPath(), getIncludesOf(element));
				}
			}
		}
	}

	/**
	 * Returns resolved uniform paths of the included files; names that cannot be resolved are
	 * dropped, and duplicates collapse in the set.
	 */
	private Set<String> getIncludesOf(TokenElementInfo element) {
		List<String> includes = new ArrayList<>();
		ShallowEntity.traverse(element.getShallowEntitiesWithoutPreprocessorTokens(),
				e -> addInclude(e, includes));
		// Names are normalized with formatAbapIdentifier before lookup so they match the form used
		// in file names.
		List<String> includeNames = CollectionUtils.map(includes, AbapUtils::formatAbapIdentifier);
		Set<String> targets = new HashSet<>();
		for (String name : includeNames) {
			lookupObject(name).ifPresent(targets::add);
		}
		return targets;
	}

	/**
	 * Adds the source of an include shallow entity to the given list. Returns whether the traversal should descend
	 * into the entity.
	 */
	private static boolean addInclude(ShallowEntity entity, List<String> includes) {
		if (!LanguageFeatureParser.ABAP.isProgramInclude(entity)) {
			return true;
		}

		List<IToken> tokens = entity.ownStartTokens();
		// The second start token is taken as the included program's name and upper-cased, so a
		// statement with the tokens INCLUDE and zfoo yields ZFOO.
		includes.add(tokens.get(1).getText().toUpperCase());

		return false;
	}

	private Optional<String> lookupObject(String name) {
		// The first attempt is the plain file name, for example ZFOO.abap for the name ZFOO.
		Optional<Pair<String, ImmutableList<String>>> lookupResult = lookupIndex.lookupPath(name + ".abap",
				PathLookupOptions.defaults());
		if (lookupResult.isEmpty()) {
			// Retry with '-' instead of '_' in the file name
			lookupResult = lookupIndex.lookupPath(name.replace("_", "-") + ".abap",
					PathLookupOptions.defaults());
		}
		List<String> paths = new ArrayList<>();
		if (lookupResult.isPresent()) {
			paths = lookupResult.get().getSecond();
		} else if (AbapUtils.GENERATED_BW_PROGRAM_NAME.matcher(name).matches()) {
			paths = lookupIndex.lookupSuffix(name + ").abap");
		}

		// Only paths that parse as possible include targets survive; unparseable ones are logged
		// and dropped.
		paths = CollectionUtils.filter(paths, path -> isPossibleIncludeTarget(path));
		if (paths.isEmpty()) {
			return Optional.empty();
		}

		// Several matches are logged as an error, but one of them is still returned, so the step
		// continues.
		if (paths.size() > 1) {
			LOGGER.error("Found multiple paths for object '" + name + "', although ABAP object names "
					+ "should be unique: " + paths + ". "
					+ "File layout seems corrupted. Please issue a support request."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// the previous check ensures that paths cannot be empty
		return Optional.of(CollectionUtils.getAny(paths));
	}

	/** @see ParsedAbapElementPath#isPossibleIncludeTarget() */
	private static boolean isPossibleIncludeTarget(String path) {
		// A parse failure counts as not being a target, so one malformed path does not abort the
		// whole step.
		try {
			ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(path);
			return parsedPath.isPossibleIncludeTarget();
		} catch (SolmeRioException e) {
			LOGGER.error("Path " + path + " does not refer to a valid ABAP file path.", e);
			return false;
		}
	}
}
