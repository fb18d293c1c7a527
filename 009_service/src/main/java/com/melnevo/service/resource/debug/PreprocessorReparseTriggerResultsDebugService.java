/*
 * Serves debugging endpoints for a project's C preprocessor results. Two zip endpoints check the
 * files that the reparse index marks as not needing reparsing in a commit: they re-preprocess each
 * such file from that commit's stored token element, compile command and include lookup, then diff
 * the recomputed tokens and replacements against the stored ones. The zip endpoints differ only in
 * how they pick commits, by timestamp window or by sorted batch, and both pass the filtered map to
 * verifyReparseRequiredInCommits. A cache of included tokens is shared by all files of one commit
 * and rebuilt for the next commit. Two plain-text endpoints return a file's define tree and diff
 * it against the trees stored for the parent commits.
 */
package com.melnevo.service.resource.debug;

import com.google.common.collect.Lists;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorRerunDefineTreesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorMacroExpansionTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Every endpoint is nested under the project path, so the inherited openProjectIndex calls resolve
 * indexes of the project given in the URL.
 */
@Path("api/projects/{project}/preprocessor/debug/reparse-required-results")
public class PreprocessorReparseTriggerResultsDebugService extends ApiBase {

	/**
	 * Returns a zip of the deviations found in the commits whose timestamps fall inside an
	 * inclusive window. The request blocks until every selected file has been re-preprocessed.
	 */
	@GET
	@Path("by-timestamp-range")
	@Produces("application/zip")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Verification of the results of the PreprocessorIncludeReparseTrigger", tags = "Debugging", description = """
			This service checks the correctness of one of our preprocessor optimizations on the given project.
			For each file where we determined that re-preprocessing the file is not necessary in a commit, the service does preprocess the file again and checks whether the preprocessed tokens really did not change.
			Preprocessing in this service is slower than in the normal analysis pipeline. Expect service runtimes of several hours or days.
			This service (and the other service) have several configuration options to limit the scope of the correctness checking (e.g., to divide the commit history into chunks and reduce the time for each service call).
			
			This service returns a zip file.
			For each commit in which deviations between the stored (i.e., not recomputed in the commit) and recomputed preprocessor results were found, the zip file contains detail information for debugging.
			If no deviations are found (i.e., everything is correct), the zip file contains only a "no_problems_found.txt".
			""")
	public Response getDebugRepresentation(
			@Parameter(description = "The lowest commit timestamp that will be considered by this analysis (inclusive). A zero or negative value means that all commits are analyzed.", required = false)
			@QueryParam("minimum-timestamp") long minTimestamp,

			@Parameter(description = "The highest commit timestamp that will be considered by this analysis (inclusive). A zero or negative value means that all commits are analyzed.", required = false)
			@QueryParam("maximum-timestamp") long maxTimestamp,

			@Parameter(description = "Return after first commit in which problems were found.", required = false)
			@QueryParam("fail-fast") boolean failFast
	) throws StorageException, IOException {
		// No history option is passed, so the computed map spans the project's history rather than
		// a single commit.
		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);
		Map<CommitDescriptor, Set<String>> filesThatDontNeedToBeReparsed = reparseRequiredIndex.computeFilesThatDontNeedToBeReparsed();
		// Removes map keys in place, and with them their file sets. With min=100 and max=200, a
		// commit at 150 is kept while commits at 50 and 250 are dropped. A missing primitive query
		// parameter arrives as 0, so max=0 disables the upper bound. With a min of 0, only commits
		// with negative timestamps would be dropped.
		filesThatDontNeedToBeReparsed.keySet().removeIf(commit ->
				commit.getTimestamp() < minTimestamp
						|| (maxTimestamp > 0 && commit.getTimestamp() > maxTimestamp)
		);
		// The whole zip is built in memory before the response is created, so a large number of
		// deviations grows the heap accordingly.
		byte[] zipFileBytes = verifyReparseRequiredInCommits(filesThatDontNeedToBeReparsed, failFast);
		return ResponseUtils.getFileDownloadResponse(zipFileBytes, MoreMediaTypes.APPLICATION_ZIP_TYPE, "verificationResults.zip");
	}

	/**
	 * Same check as the timestamp endpoint, but the commits are sorted and cut into fixed-size
	 * batches, and only the batch at batchIndex is verified.
	 */
	@GET
	@Produces("application/zip")
	@Path("by-batch")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Verification of the results of the PreprocessorIncludeReparseTrigger", tags = "Debugging", description = """
			This service checks the correctness of one of our preprocessor optimizations on the given project.
			For each file where we determined that re-preprocessing the file is not necessary in a commit, the service does preprocess the file again and checks whether the preprocessed tokens really did not change.
			Preprocessing in this service is slower than in the normal analysis pipeline. Expect service runtimes of several hours or days.
			This service (and the other service) have several configuration options to limit the scope of the correctness checking (e.g., to divide the commit history into chunks and reduce the time for each service call).
			
			This service returns a zip file.
			For each commit in which deviations between the stored (i.e., not recomputed in the commit) and recomputed preprocessor results were found, the zip file contains detail information for debugging.
			If no deviations are found (i.e., everything is correct), the zip file contains only a "no_problems_found.txt".
			
			This service divides the commits in the project history into batches. Only one batch is analyzed per service call.
			You can configure how many commits are contained in a batch and which batch number should be analyzed.
			This is meant to be used to break up long service calls that would otherwise be impossible (e.g., would take longer than a VPN login window).
			""")
	public Response getDebugRepresentationBatch(
			@Parameter(description = "The number of commits in a batch.", required = true)
			@QueryParam("batchSize") int batchSize,

			@Parameter(description = "The index of the batch that should be analyzed. Starts at 0.", required = true)
			@QueryParam("batchIndex") int batchIndex,

			@Parameter(description = "Return after first commit in which problems were found.", required = false)
			@QueryParam("fail-fast") boolean failFast
	) throws StorageException, IOException {
		// The map is computed again on every call. Batches therefore line up across calls only
		// while the set of commits in the index stays the same.
		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);
		Map<CommitDescriptor, Set<String>> filesThatDontNeedToBeReparsed = reparseRequiredIndex.computeFilesThatDontNeedToBeReparsed();

		// Sorting by CommitDescriptor order gives a deterministic batch layout. Example: 10
		// commits with batchSize 4 give batches of 4, 4 and 2 commits, and batchIndex 2 selects
		// the last two. Guava's partition rejects a size that is not positive.
		List<List<CommitDescriptor>> batches = Lists.partition(CollectionUtils.sort(filesThatDontNeedToBeReparsed.keySet(), CommitDescriptor::compareTo), batchSize);
		if (batchIndex > batches.size()) {
			throw new IllegalArgumentException("Batch index " + batchIndex + " is out of range (max " + batches.size() + ")");
		}

		// Keeps only the commits of the chosen batch. contains is a linear scan of a batch list,
		// done once for each commit in the map.
		filesThatDontNeedToBeReparsed.keySet().removeIf(commit -> !batches.get(batchIndex).contains(commit));

		// From here on, both endpoints share the same verification and zip layout.
		byte[] zipFileBytes = verifyReparseRequiredInCommits(filesThatDontNeedToBeReparsed, failFast);

		return ResponseUtils.getFileDownloadResponse(zipFileBytes, MoreMediaTypes.APPLICATION_ZIP_TYPE, "verificationResults.zip");
	}

	/**
	 * Walks every commit and file in the map, writes per-file diff entries plus a per-commit
	 * messages.txt into a zip, and adds no_problems_found.txt when nothing deviated. The returned
	 * bytes are a complete zip archive.
	 */
	private byte[] verifyReparseRequiredInCommits(Map<CommitDescriptor, Set<String>> filesThatDontNeedToBeReparsed, boolean returnOnFirstCommitWithProblems) throws IOException, StorageException {
		// This flag accumulates over all commits. Once any commit has shown a problem, it stays
		// true for the rest of the loop.
		boolean foundProblems = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the zip stream at the end of this block writes the archive's central directory.
		// The bytes must be read only after that, as is done after the block.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {
			for (Map.Entry<CommitDescriptor, Set<String>> entry : filesThatDontNeedToBeReparsed.entrySet()) {
				CommitDescriptor commit = entry.getKey();
				Set<String> filesThatDontNeedToBeReparsedInCommit = entry.getValue();

				// Created fresh for each commit, because an included file's tokens can differ
				// between commits. Within one commit, every file that includes the same header
				// reuses the cached result.
				ConcurrentMap<String, IncludedTokens> includedTokensCache = new ConcurrentHashMap<>();
				StringBuilder messagesForCommit = new StringBuilder();

				for (String uniformPath : filesThatDontNeedToBeReparsedInCommit) {
					// Each file goes through two comparisons: the preprocessed token stream, and
					// the list of include and macro replacements.
					Pair<List<IToken>, List<PreprocessorTokenReplacement>> preprocessed = preprocessFile(commit, uniformPath, includedTokensCache);
					List<IToken> preprocessedTokens = preprocessed.getFirst();
					List<PreprocessorTokenReplacement> replacements = preprocessed.getSecond();

					// Both analyses run even when the first one finds a deviation, so a file can
					// contribute token entries and expansion entries to the zip.
					foundProblems |= analyzePreprocessedTokensDiff(uniformPath, commit, preprocessedTokens, messagesForCommit, zos);
					foundProblems |= analyzePreprocessorReplacementsDiff(uniformPath, commit, replacements, messagesForCommit, zos);
				}

				// The messages file is written only for commits that had at least one deviation.
				// Its directory name matches the per-file entries of that commit.
				if (!messagesForCommit.isEmpty()) {
					ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/messages.txt", messagesForCommit);
				}

				// The stop happens only after a whole commit has been processed, so the zip always
				// holds complete results for the last commit it covers.
				if (returnOnFirstCommitWithProblems && foundProblems) {
					break;
				}
			}
			// Written only if no file in any processed commit showed a difference, which makes it
			// the sole entry of a clean zip.
			if (!foundProblems) {
				ZipFileUtils.writeZipEntry(zos, "no_problems_found.txt", "Found no Problems");
			}
		}
		byte[] zipFileBytes = bos.toByteArray();
		return zipFileBytes;
	}

	/**
	 * Compares the recomputed preprocessed tokens of one file with those stored in the commit's
	 * token element index. On any difference, it writes three zip entries and reports true.
	 */
	private boolean analyzePreprocessedTokensDiff(String uniformPath, CommitDescriptor commit, List<IToken> preprocessedTokens, StringBuilder messagesForCommit, ZipArchiveOutputStream zos) throws StorageException, IOException {
		// Reads the stored tokens as of this commit. These are the tokens kept from an earlier
		// commit, because the file was not preprocessed again here.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", HistoryAccessOption.readCommit(commit));
		List<IToken> storedTokens = tokenElementIndex.getTokenElement(uniformPath).getPreprocessedTokens();

		// Tokens are turned into strings before diffing, so two tokens count as equal only when
		// their line, offset, type and text all match.
		List<String> storedTokensFormatted = CollectionUtils.map(storedTokens, PreprocessorReparseTriggerResultsDebugService::formatTokenForDiff);
		List<String> computedTokensFormatted = CollectionUtils.map(preprocessedTokens, PreprocessorReparseTriggerResultsDebugService::formatTokenForDiff);

		// The recomputed list is the first argument and the stored list the second. The direction
		// of the delta follows this order.
		Diff.Delta<String> tokenDiff = Diff.computeDelta(computedTokensFormatted, storedTokensFormatted);

		if (tokenDiff.getSize() > 0) {
			// Messages are appended one after another in the commit's shared builder, which ends
			// up in that commit's messages.txt.
			messagesForCommit.append("Token diff in file " + uniformPath + " in commit " + commit);

			// Entry names nest the file's uniform path under the commit directory, so path
			// separators in the uniform path become folders inside the zip.
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/" + uniformPath + "_tokensStored.txt", StringUtils.concat(storedTokensFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/" + uniformPath + "_tokensComputed.txt", StringUtils.concat(computedTokensFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/" + uniformPath + "_tokensDiff.txt", tokenDiff.toString());
			return true;
		} else {
			return false;
		}
	}

	private static @NonNull String formatTokenForDiff(IToken token) {
		return token.getLineNumber() + ":" + token.getOffset() + " " + token.getType() + " " + token.getText();
	}

	/**
	 * Compares the recomputed replacement list with the expansions stored for this file at the
	 * commit. It writes stored, computed and diff entries when they differ, and returns whether
	 * they did.
	 */
	private boolean analyzePreprocessorReplacementsDiff(String uniformPath, CommitDescriptor commit, List<PreprocessorTokenReplacement> replacements, StringBuilder messagesForCommit, ZipArchiveOutputStream zos) throws StorageException, IOException {
		// The stored expansions are read at the same commit as the stored tokens, so both
		// comparisons use one historic state.
		List<PreprocessorTokenReplacement> storedExpansions = openProjectIndex(PreprocessorExpansionsIndex.class, HistoryAccessOption.readCommit(commit))
				.getExpansionsForUniformPath(uniformPath);

		List<String> computedExpansionsFormatted = CollectionUtils.map(replacements, PreprocessorReparseTriggerResultsDebugService::formatReplacementForDiff);
		List<String> storedExpansionsFormatted = CollectionUtils.map(storedExpansions, PreprocessorReparseTriggerResultsDebugService::formatReplacementForDiff);

		// As with tokens, the recomputed side is passed first. Only the formatted strings are
		// compared, not the replacement objects.
		Diff.Delta<String> expansionDiff = Diff.computeDelta(computedExpansionsFormatted, storedExpansionsFormatted);
		if (expansionDiff.getSize() > 0) {
			messagesForCommit.append("Expansion diff in file " + uniformPath + " in commit " + commit);

			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/" + uniformPath + "_expansionsStored.txt", StringUtils.concat(storedExpansionsFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/" + uniformPath + "_expansionsComputed.txt", StringUtils.concat(computedExpansionsFormatted, "\n"));
			ZipFileUtils.writeZipEntry(zos, FileSystemUtils.toSafeFilename(commit.toServiceCallFormat()) + "/" + uniformPath + "_expansionsDiff.txt", expansionDiff.toString());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Renders a replacement as its original token range plus a kind-specific summary, each ending
	 * in a newline. Example: an include over tokens 5 to 7 gives "5-7 includes " followed by the
	 * included path. A macro expansion gives the range, the count of replacement tokens, and the
	 * definition's path and line number.
	 */
	private static String formatReplacementForDiff(PreprocessorTokenReplacement replacement) {
		StringBuilder builder = new StringBuilder();
		// Includes are checked first. For them, only the included path and range are shown, not
		// the size of the included token list.
		if (replacement instanceof PreprocessorIncludeTokenReplacement includeTokenReplacement) {
			builder.append(replacement.originalTokensStartIndex).append("-").append(replacement.originalTokensEndIndex)
					.append(" includes ").append(includeTokenReplacement.uniformPathOfIncludedFile)
					.append("\n");
		} else if (replacement instanceof PreprocessorMacroExpansionTokenReplacement macroExpansionTokenReplacement) {
			builder.append(replacement.originalTokensStartIndex).append("-").append(replacement.originalTokensEndIndex)
					.append(" replaced with ").append(replacement.getReplacementTokens().size()).append(" tokens")
					.append(" Expansion of macro defined in ")
					.append(macroExpansionTokenReplacement.macroDefinitionUniformPath).append(":")
					.append(macroExpansionTokenReplacement.macroDefinitionLineNumber)
					.append("\n");
		} else {
			// For any other replacement type, only the range and the token count enter the diff,
			// so replacements with equal counts but different tokens compare equal.
			builder.append(replacement.originalTokensStartIndex).append("-").append(replacement.originalTokensEndIndex)
					.append(" replaced with ").append(replacement.getReplacementTokens().size()).append(" tokens")
					.append("\n");
		}
		return builder.toString();
	}


	/**
	 * Preprocess the given file at the given commit by loading the definitions at the commit, recomputing the
	 * preprocessor and rerunning it on the file.
	 */
	private Pair<List<IToken>, List<PreprocessorTokenReplacement>> preprocessFile(CommitDescriptor commit, String uniformPath, ConcurrentMap<String, IncludedTokens> includedTokensCache) throws StorageException {
		// This index is opened at the commit and then shared with the preprocessor, so any file
		// read through it reflects the same commit.
		BasicTokenElementIndex basicTokenElementIndex = (BasicTokenElementIndex) getProjectStorageSystem().openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commit));

		// Throws a not-found error when the element is missing at this commit, which aborts the
		// whole verification request.
		BasicTokenElementInfo basicTokenElement = loadElement(uniformPath, basicTokenElementIndex::getTokenElement);

		// The code scope is needed because the preprocessor is rebuilt with that scope's settings.
		CodeScopeName codeScopeName = basicTokenElement.getFirstDetailOfType(CodeScopeDetail.class).get().getCodeScopeName();

		// The resolved commit is turned back into an unresolved descriptor, because the include
		// lookup and compile command loading take history options built from that form.
		IndexAwareCPreprocessor preprocessor = createPreprocessor(basicTokenElement, commit.toUnresolvedCommitDescriptor(), basicTokenElementIndex, codeScopeName, includedTokensCache);

		// Returns the recomputed tokens and replacements as a pair, in the order the callers
		// unpack them.
		return runPreprocessor(basicTokenElement, preprocessor);
	}

	/**
	 * Scans the element's filtered text into raw tokens and computes the replacements for the
	 * whole translation unit. It then applies them to get the preprocessed stream.
	 */
	private static Pair<List<IToken>, List<PreprocessorTokenReplacement>> runPreprocessor(BasicTokenElementInfo tokenElement, IndexAwareCPreprocessor preprocessor) {
		List<IToken> tokens = ScannerUtils.getTokens(tokenElement.getFilteredText(), tokenElement.getLanguage(),
				tokenElement.getUniformPath());
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForTranslationUnit(tokenElement.getUniformPath(), tokens);
		// The raw token list is the basis for every range in the replacements, so it must be the
		// same list the replacements were computed on.
		List<IToken> preprocessedTokens = CPreprocessingUtils.applyReplacements(replacements, tokens);

		// The token-count limit step runs on the preprocessed list before it is returned. The
		// replacements in the pair are not touched by this step.
		PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, tokenElement.getUniformPath());
		return Pair.createPair(preprocessedTokens, replacements);
	}


	/**
	 * Creates a preprocessor for the given element, using the include lookup and compilation command at the given
	 * commit.
	 */
	private IndexAwareCPreprocessor createPreprocessor(
			BasicTokenElementInfo tokenElement, UnresolvedCommitDescriptor commit, BasicTokenElementIndex basicTokenElementIndex, CodeScopeName codeScopeName,
			ConcurrentMap<String, IncludedTokens> includedTokensCache
	) throws StorageException {
		// The path lookup follows the commit's history option, while the meta index is opened
		// without one, and the system include cache is a global index.
		PathLookupIndex pathLookupIndex = (PathLookupIndex) getProjectStorageSystem().openProjectIndex(PathLookupIndex.class, determineHistoryOption(commit));
		MetaIndex metaIndex = (MetaIndex) getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		// Includes are resolved first against project paths at the commit and then through the
		// system include lookup built from meta and global data.
		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		// The defines and other settings come from the commit's compile command, or from the
		// default command if it is missing.
		CompilationCommand compilationCommand = loadCompilationCommand(commit, tokenElement);

		// Construction is delegated to the expansion debug service. The per-commit include cache
		// and the commit-bound token index are passed along, so included files are tokenized once
		// per commit.
		return PreprocessorExpansionDebugService.recomputePreprocessor(tokenElement, codeScopeName, compilationCommand, metaIndex, includeLookup,
				includedTokensCache, basicTokenElementIndex);
	}

	private CompilationCommand loadCompilationCommand(UnresolvedCommitDescriptor commit, BasicTokenElementInfo tokenElement) throws StorageException {
		// Asks for the command of exactly one path and takes the first result, which may be null
		// when no command is stored.
		CompilationCommand compilationCommand = openProjectIndex(CompileCommandIndex.class, determineHistoryOption(commit)).getCommands(Collections.singletonList(tokenElement.getUniformPath())).getFirst();
		// A command without definitions is treated like a missing one, so a command whose
		// definitions are null is replaced by the default as a whole.
		if (compilationCommand == null || compilationCommand.getDefinitions() == null) {
			// If no or incomplete compile commands exist, all we can do is use the default.
			compilationCommand = CompilationCommand.getDefaultCompilationCommand();
		}
		return compilationCommand;
	}

	/** Loads the element at the given uniform path using the given retrieval function. */
	private static <T extends BasicTokenElementInfo> T loadElement(String uniformPath,
			FunctionWithException<String, T, StorageException> contentRetrievalFunction) throws StorageException {
		// The path is normalized before the lookup, so callers may pass uncleaned paths. The
		// cleaned form is also the one shown in the error message.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);

		T element = contentRetrievalFunction.apply(uniformPath);
		// A null result becomes a JAX-RS NotFoundException, which the framework maps to a 404
		// response.
		if (element == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return element;
	}

	/**
	 * Returns the stored define tree text for one file at the resolved commit. It responds with
	 * not found when the index has no entry for that path.
	 */
	@GET
	@Path("defineTree")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Define tree that is the basis for determining whether a file must be preprocessed again in a commit", tags = "Debugging", description = """
			This service returns the define tree of a given file in a given commit.
			""")
	public String getDefineTree(
			@Parameter(description = "The uniform path for which the define tree should be retrieved.", required = true)
			@QueryParam("uniformPath") UniformPath uniformPath,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor unresolvedCommit
	) throws StorageException, IOException {
		// Resolves the optional branch and timestamp parameter into a concrete commit before the
		// commit-bound index is opened.
		CommitDescriptor commit = resolve(unresolvedCommit);

		PreprocessorRerunDefineTreesIndex defineTreesIndex = openProjectIndex(PreprocessorRerunDefineTreesIndex.class, HistoryAccessOption.readCommit(commit));
		// The index is queried with a one-element list, so a non-empty result map is expected to
		// hold the entry for exactly this path.
		Map<String, PreprocessorRerunDefineTreesIndex.DefineTree> defineTrees = defineTreesIndex.getDefineTrees(List.of(uniformPath.toString()));
		if (defineTrees.isEmpty()) {
			throw new NotFoundException("No define tree for file " + uniformPath + " in commit " + commit + " found!");
		} else {
			return defineTrees.get(uniformPath.toString()).defineTree();
		}
	}


	/**
	 * Computes whether the define tree of a file in the given commit differs from the define trees of the same file in
	 * the parent commits.
	 */
	@GET
	@Path("defineTree-analyze")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "This service returns whether the define tree changed in the given commit with respect to the parent commits", tags = "Debugging", description = """
			This service returns whether the define tree changed in the given commit with respect to the parent commits.
			""")
	public String analyzeDefineTreeChange(
			@Parameter(description = "The uniform path for which the define tree should be retrieved.", required = true)
			@QueryParam("uniformPath") UniformPath uniformPath,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor unresolvedCommit
	) throws StorageException {
		// The commit is resolved once. The current tree and the parent list are then both read for
		// that same commit.
		CommitDescriptor commit = resolve(unresolvedCommit);

		PreprocessorRerunDefineTreesIndex defineTreesIndex = openProjectIndex(PreprocessorRerunDefineTreesIndex.class, HistoryAccessOption.readCommit(commit));

		// The commit index is opened without a history option, because it is only used to look up
		// the commit's parents.
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor parentedCommitDescriptor = commitIndex.getCommit(commit);
		// Parents are loaded before the current tree is checked. A missing current tree therefore
		// still costs one index read per parent.
		Map<CommitDescriptor, Optional<PreprocessorRerunDefineTreesIndex.DefineTree>> parentDefineTrees = loadParentDefineTrees(parentedCommitDescriptor.getParentCommits(), uniformPath);

		Map<String, PreprocessorRerunDefineTreesIndex.DefineTree> defineTrees = defineTreesIndex.getDefineTrees(List.of(uniformPath.toString()));
		// Without a tree for the current commit there is nothing to compare, so the request fails
		// with not found.
		if (defineTrees.isEmpty()) {
			throw new NotFoundException("No define tree for file " + uniformPath + " in commit " + commit.toServiceCallFormat() + " found!");
		}

		PreprocessorRerunDefineTreesIndex.DefineTree currentDefineTree = defineTrees.get(uniformPath.toString());

		// The header is always present. For a commit without parents, the response consists of the
		// header line alone.
		StringBuilder response = new StringBuilder("Define Tree analysis for uniform path " + uniformPath + " in commit " + commit.toServiceCallFormat() + "\n");

		// Produces one section per parent, so a merge commit with two parents yields two sections.
		// The sections follow the iteration order of a HashMap.
		for (Map.Entry<CommitDescriptor, Optional<PreprocessorRerunDefineTreesIndex.DefineTree>> entry : parentDefineTrees.entrySet()) {
			// A parent without a stored tree gets a notice instead of a diff, and the loop moves
			// on to the next parent.
			if (entry.getValue().isEmpty()) {
				response.append("-----------------\nNo define-tree diff present in parent commit ").append(entry.getKey().toServiceCallFormat()).append("\n");
				continue;
			}
			// The trees are compared line by line, with the current tree as the first argument and
			// the parent's tree as the second.
			Diff.Delta<String> tokenDiff = Diff.computeDelta(StringUtils.splitLines(currentDefineTree.defineTree()), StringUtils.splitLines(entry.getValue().get().defineTree()));

			if (tokenDiff.getSize() > 0) {
				response.append("-----------------\nDefine-tree diff to parent commit ").append(entry.getKey().toServiceCallFormat()).append("\n").append(tokenDiff).append("\n");
			} else {
				response.append("-----------------\nNo diff in define-tree diff to parent commit ").append(entry.getKey().toServiceCallFormat()).append("\n");
			}
		}
		return response.toString();
	}

	/**
	 * Reads the define tree of one path at each parent commit, using a separate commit-bound index
	 * per parent. Parents without an entry are recorded as empty Optionals rather than left out.
	 */
	private Map<CommitDescriptor, Optional<PreprocessorRerunDefineTreesIndex.DefineTree>> loadParentDefineTrees(UnmodifiableList<CommitDescriptor> parentCommits, UniformPath uniformPath) throws StorageException {
		Map<CommitDescriptor, Optional<PreprocessorRerunDefineTreesIndex.DefineTree>> parentDefineTrees = new HashMap<>();
		for (CommitDescriptor parentCommit : parentCommits) {
			PreprocessorRerunDefineTreesIndex defineTreesIndex = openProjectIndex(PreprocessorRerunDefineTreesIndex.class, HistoryAccessOption.readCommit(parentCommit));
			Map<String, PreprocessorRerunDefineTreesIndex.DefineTree> defineTrees = defineTreesIndex.getDefineTrees(List.of(uniformPath.toString()));
			// Recording an empty value keeps every parent in the map, so the caller can report the
			// missing tree for that parent.
			if (defineTrees.isEmpty()) {
				parentDefineTrees.put(parentCommit, Optional.empty());
			} else {
				parentDefineTrees.put(parentCommit, Optional.of(defineTrees.get(uniformPath.toString())));
			}
		}
		// The map is keyed by parent commit, so each parent appears exactly once even if the list
		// repeats it.
		return parentDefineTrees;
	}

}
