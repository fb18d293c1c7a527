package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Per-file filtering for the content updater: whole-file exclusion, language-specific method
 * removal, text filter deletions and a size limit.
 */
public class RepositoryContentUpdaterFilteringSupport {

	/** Parameter name */
	public static final String CONTENT_EXCLUDE_PATTERN_PARAMETER = "content-exclude-pattern";
	/** Name of this parameter */
	public static final String TEXT_FILTER_PATTERN_PARAMETER = "text-filter-pattern";
	/** Maximum file size parameter */
	public static final String MAX_FILE_SIZE_PARAMETER = "max-file-size";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the generated C# method that is filtered. */
	private static final String CS_GENERATED_METHOD_NAME = "InitializeComponent";

	@StepParameter(value = CONTENT_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> contentExcludePatterns = new ArrayList<>();

	/**
	 * Compiled lazily on first use; stays null until then.
	 */
	private PatternList compiledContentExcludePatterns;

	@StepParameter(value = TEXT_FILTER_PATTERN_PARAMETER, optional = true)
	public final List<String> filterPatterns = new ArrayList<>();

	private PatternList compiledFilterPatterns;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	public ExtendedResourceTypeIndex resourceTypeIndex;

	@StepParameter(value = MAX_FILE_SIZE_PARAMETER, optional = true)
	private String maximumFileSizeInput;
	/**
	 * A negative value means the limit is not parsed yet; it is resolved once on the first size
	 * check.
	 */
	private long maximumBytesPerFile = -1L;

	/**
	 * Creates a list of Deletions that should be applied to the given
	 * file content by comparing the file content with the configured
	 * extension specific patterns. Also, the resourceTypeIndex is updated.
	 */
	public List<Deletion> determineDeletions(String uniformPath, String textContent, ELanguage language)
			throws SolmeRioException {

		List<Deletion> deletions = new ArrayList<Deletion>();
		List<String> contentExcludedPaths = new ArrayList<>();

		// A content-excluded file is deleted in full and no other filter runs on it.
		if (isContentExcluded(language, textContent, uniformPath)) {
			deletions.add(new Deletion(0, textContent.length(), true));
			contentExcludedPaths.add(uniformPath);
		} else {
			filterLanguageSpecificMethods(uniformPath, textContent, deletions, language);
			deletions.addAll(calculateTextExclusions(uniformPath, textContent));
		}
		// Called on every file, with an empty list when the file is not excluded.
		resourceTypeIndex.addResourceType(contentExcludedPaths, EExtendedResourceType.CONTENT_EXCLUDED);
		// Overlapping deletions from several filters are merged here.
		return Deletion.compactDeletions(deletions);
	}

	/**
	 * Filters the given file content by scanning and parsing it and adding
	 * deletions for language-specific code with the corresponding filtering
	 * method (ABAP managed DB procedures, generated C# methods).
	 */
	public static void filterLanguageSpecificMethods(String uniformPath, String textContent, List<Deletion> deletions, ELanguage language) {
		switch (language) {
			case ABAP -> filterAbapManagedDbProcedures(uniformPath, textContent, deletions);
			case CS -> filterGeneratedCsMethods(uniformPath, textContent, deletions);
			default -> {
				return;
			}
		}
	}

	private List<Deletion> calculateTextExclusions(String uniformPath, String textContent) throws SolmeRioException {
		// Filter patterns are compiled once and reused for all later files.
		if (compiledFilterPatterns == null) {
			compiledFilterPatterns = new PatternList();
			for (String pattern : filterPatterns) {
				compiledFilterPatterns.add(CommonUtils.compilePattern(pattern));
			}
		}

		List<Deletion> deletions = new ArrayList<Deletion>();
		for (Pattern filterPattern : compiledFilterPatterns) {
			try {
				Matcher matcher = filterPattern.matcher(textContent);
				while (matcher.find()) {
					deletions.add(new Deletion(matcher.start(), matcher.end(), true));
				}
			} catch (StackOverflowError e) {
				ExceptionUtils.trimStackOverFlowTrace(e);
				LOGGER.error("Stack overflow occurred while trying to match " + filterPattern.pattern()
						+ " against the content of " + uniformPath
						+ ". Try to simplify the text filter pattern or exclude the file from the analysis!", e);
			}
		}

		return deletions;
	}

	/**
	 * Filters ABAP Managed Database Procedures from given file content.
	 */
	private static void filterAbapManagedDbProcedures(String uniformPath, String textContent, List<Deletion> deletions) {
		List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.ABAP, uniformPath);
		TokenTypePattern amdpPattern = new TokenTypePattern("<" + ETokenType.AMDP + ">");
		EnumPatternMatcher matcher = amdpPattern.matcher(tokens);
		while (matcher.find()) {
			int amdpTokenIndex = matcher.start();
			// The AMDP token must be followed directly by ENDMETHOD; the deletion spans from the
			// start of the AMDP token to the start of ENDMETHOD, keeping ENDMETHOD itself.
			int endMethodIndex = amdpTokenIndex + 1;
			// No valid index for end of AMDP method: AMDP method can not be filtered
			if (endMethodIndex >= tokens.size() || tokens.get(endMethodIndex).getType() != ETokenType.ENDMETHOD) {
				LOGGER.error("Unable to filter ABAP managed DB procedure in %s.\nProbably due to a problem when scanning the contents of the file.\nPlease take a look at the parse log for more information.".formatted(uniformPath));
				// Stops at the first malformed AMDP; deletions already added for earlier AMDPs in
				// the file remain.
				return;
			}

			int bodyStartOffset = tokens.get(amdpTokenIndex).getOffset();
			int bodyEndOffset = tokens.get(endMethodIndex).getOffset();
			deletions.add(new Deletion(bodyStartOffset, bodyEndOffset, true));
		}
	}

	/**
	 * Filter generated methods for C# files
	 */
	private static void filterGeneratedCsMethods(String uniformPath, String textContent, List<Deletion> deletions) {
		List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.CS, uniformPath);

		List<ShallowEntity> entities = null;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(tokens);
		} catch (Exception e) {
			LOGGER.error("Error parsing file for filtering generated methods: " + uniformPath, e);
			return;
		}
		for (ShallowEntity method : ShallowEntityTraversalUtils
				.selectEntities(entities, RepositoryContentUpdaterFilteringSupport::isCsGeneratedMethod)) {

			int startOffset = method.getStartOffset();
			int endOffset = method.getEndOffset();

			if (endOffset < startOffset) {
				// skip methods with invalid offsets
				continue;
			}

			// The end offset is inclusive, so 1 is added to get an exclusive end, e.g. offsets
			// 10..20 delete 11 characters.
			deletions.add(new Deletion(startOffset, endOffset + 1, true));
		}
	}

	/**
	 * @return Returns whether the given entity is a generated method.
	 */
	private static boolean isCsGeneratedMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		return CS_GENERATED_METHOD_NAME.equals(entity.getName());
	}

	/**
	 * {@code true} if the file content should not be stored on the Melnevo
	 * server.
	 *
	 * @throws SolmeRioException if regex pattern is invalid
	 */
	private boolean isContentExcluded(ELanguage language, String content, String uniformPath) throws SolmeRioException {
		if (compiledContentExcludePatterns == null) {
			compiledContentExcludePatterns = new PatternList();
			for (String pattern : contentExcludePatterns) {
				compiledContentExcludePatterns.add(CommonUtils.compilePattern(pattern));
			}
		}

		// ABAP third-party paths files are never content-excluded, even when an exclude pattern
		// matches.
		if (AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language, uniformPath, content)) {
			return false;
		}

		return compiledContentExcludePatterns.findsAnyIn(content);
	}

	/**
	 * Returns if the given content is too large and should not be analyzed based
	 * on the configured maximum file size.
	 *
	 * <p>
	 * Note that ABAP third party paths files are never considered too large.
	 */
	public boolean isFileTooLarge(ELanguage language, byte[] content, String uniformPath) {
		if (maximumBytesPerFile < 0L) {
			if (StringUtils.isEmpty(maximumFileSizeInput)) {
				// No configured size means no limit.
				maximumBytesPerFile = Long.MAX_VALUE;
			} else {
				// Parsed from a data size string such as "1MB"; a negative parsed value would
				// cause parsing again on each call.
				maximumBytesPerFile = FileSystemUtils.parseDataSize(maximumFileSizeInput);
			}
		}

		if (AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language, uniformPath, content)) {
			return false;
		}

		// The limit is compared against the raw byte count, not the character count.
		if (content.length > maximumBytesPerFile) {
			LOGGER.warn("Excluding file because of file size. " + uniformPath + " size in bytes: " + content.length
					+ " > " + maximumBytesPerFile);
			return true;
		}

		return false;
	}
}
