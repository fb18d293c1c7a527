package com.melnevo.index.resource;

import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link CPreprocessor} that resolves includes within the Melnevo index.
 * Also implements caching of already scanned and resolved include files.
 */
public class IndexAwareCPreprocessor extends CPreprocessor {

	/**
	 * Cache maps and the non-existing path set are passed in, so several instances can share them.
	 */
	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * Additional and locally known include paths.
	 */
	private final List<String> includePath;

	/**
	 * Lookup to resolve includes to uniform path.
	 */
	private final FileIncludeLookup includeLookup;

	/**
	 * Paths that previously failed to yield any tokens.
	 */
	private final Set<String> nonExistingPaths;

	/**
	 * A copy-on-progress cache for included tokens.
	 */
	private final ConcurrentMap<String, IncludedTokens> cachedTokens;
	
	/**
	 * The Index of the current Branch.
	 */
	private final BasicTokenElementIndex inputIndex;

	public IndexAwareCPreprocessor(List<MacroDefinition> definedMacros, List<String> includePath,
			FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex, boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		// Wraps the given macro definitions in a fresh provider, so macros defined here start from
		// just this list.
		this(new ParsedMacroProvider(definedMacros), includePath, includeLookup, nonExistingPaths, cachedTokens, inputIndex, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}
	
	/**
	 * Creates a new instance that can be used for multiple files as long as the same include paths are used.
	 * Note that since macro expansion is performed as the preprocessing progresses, a file that has been preprocessed earlier
	 * can have an impact on later processed files.
	 * 
	 * @param macroProvider				A macro provider that can be used for multiple files until it registers unknown macros.
	 * 									The macro provide is used as is, which means that this method will not check whether its macros actually match the given includePath.
	 * @param includePath				Additional and locally known include paths.
	 * @param includeLookup             the lookup to resolve includes to uniform paths
	 * @param nonExistingPaths          paths that failed to yield any file earlier, for example system include paths
	 * @param cachedTokens              a cache for already included tokens (copy on progress map )
	 * @param inputIndex                basic token index of current branch
	 * @param dropSourceCodeFromIncludedFiles Whether to only include tokens from preprocessor directives from included files.
	 * @param disallowRepeatedIncludes whether to avoid repeated inclusions of the same files
	 */
	public IndexAwareCPreprocessor(ParsedMacroProvider macroProvider, List<String> includePath, FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
								   ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex, boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		super(macroProvider, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
		this.includePath = includePath;
		this.includeLookup = includeLookup;
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
		this.inputIndex = inputIndex;
	}

	/** Constructor for the global mode where no additional include directories are used */
	public IndexAwareCPreprocessor(FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex, boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		// Starts with an empty macro set and no extra include directories.
		this(new ParsedMacroProvider(new EmptyMacroProvider()), Collections.emptyList(), includeLookup, nonExistingPaths, cachedTokens, inputIndex, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}

	@Override
	protected Optional<String> resolveInclude(String uniformPathOfIncludingFile, IncludeDirective includeDirective) {
		return includeLookup.resolveIncludeToUniformPath(includeDirective, uniformPathOfIncludingFile,
				includePath);
	}

	@Override
	protected IncludedTokens resolveIncludedTokens(String uniformPathOfIncludingFile,
			IncludeDirective includeDirective) {
		try {
			Optional<String> includedPath = resolveInclude(uniformPathOfIncludingFile, includeDirective);
			if (includedPath.isEmpty()) {
				return IncludedTokens.empty();
			}
			// An include that cannot be resolved to a path yields empty tokens instead of failing.
			return getUniformPathTokenList(uniformPathOfIncludingFile, includedPath.get());
		} catch (StorageException e) {
			// Storage errors are logged and treated like a missing include, so preprocessing of
			// the including file continues.
			LOGGER.error("Error while resolving included tokens in file {} for include {}: {}",
					uniformPathOfIncludingFile, includeDirective.getIncludedFilePath(), e.getMessage(), e);
			return IncludedTokens.empty();
		}
	}

	/**
	 * Gets the tokens for an included uniform path.
	 * 
	 * Note that this caches files from the input index, but does not cache
	 * resolved system includes.
	 * 
	 * Also remembers paths that yield no tokens, to avoid loading them again.
	 */
	private IncludedTokens getUniformPathTokenList(String uniformPathOfIncludingFile, String resolvedIncludePath)
			throws StorageException {
		// This early return gives null, not IncludedTokens.empty(), for paths remembered as
		// missing.
		if (nonExistingPaths.contains(resolvedIncludePath)) {
			return null;
		}

		// The check and the read are two separate map calls. The cache is only ever added to here,
		// so a present key stays present.
		if (cachedTokens.containsKey(resolvedIncludePath)) {
			return this.cachedTokens.get(resolvedIncludePath);
		}

		BasicTokenElementInfo element = this.inputIndex.getTokenElement(resolvedIncludePath);

		if (element != null) {
			// Comments are removed before caching, so every reader of the cache gets tokens
			// without comments.
			List<IToken> tokens = scanAndDropCommentTokens(element.getUniformPath(), element.getText());
			// The cached tokens depend on this flag, so instances sharing a cache should use the
			// same setting.
			if(super.dropSourceCodeFromIncludedFiles){
				tokens = dropNonPreprocessorDirectiveTokens(tokens);
			}
			// The last argument is true only when the element has no HiddenTokenElementDetail.
			IncludedTokens includedTokens = new IncludedTokens(element.getUniformPath(), tokens,
					element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty());

			// Only index elements are cached. System includes below are read again on every
			// request.
			cachedTokens.put(resolvedIncludePath, includedTokens);
			return includedTokens;
		} else {
			// Falls back to the system include lookup when the path is not in the input index.
			Optional<List<IToken>> resolvedSystemInclude = includeLookup.getSystemIncludeFileLookup().readTokens(resolvedIncludePath);
			if (resolvedSystemInclude.isPresent()) {
				return new IncludedTokens(resolvedIncludePath, resolvedSystemInclude.get(), false);
			}
		}

		LOGGER.error("Could neither find BasicTokenElementInfo nor resolve tokens for include path {} while processing {}",
				resolvedIncludePath, uniformPathOfIncludingFile);
		// Remembering the path makes later requests for it return at the top without logging
		// again.
		this.nonExistingPaths.add(resolvedIncludePath);
		return IncludedTokens.empty();
	}

	static List<IToken> scanAndDropCommentTokens(String uniformPath, String code) {
		// Always scanned as C++, whatever the language of the including file.
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.CPP, uniformPath);
		return CollectionUtils.filter(tokens, token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT);
	}

	private static List<IToken> dropNonPreprocessorDirectiveTokens(List<IToken> tokens) {
		EnumSet<ETokenType> tokenTypes = EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE, ETokenType.PREPROCESSOR_INCLUDE, ETokenType.PRAGMA_DIRECTIVE);
		return CollectionUtils.filter(tokens, token -> tokenTypes.contains(token.getType()));
	}


}
