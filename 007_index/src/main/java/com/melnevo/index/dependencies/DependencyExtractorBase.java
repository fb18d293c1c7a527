package com.melnevo.index.dependencies;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for dependency extractors. */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	protected final EnumSet<ETokenType> namespaceSeparators;

	protected ITypeLookupEnvironment typeLookupEnvironment;

	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();

	protected ETokenType previousTokenType;
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();
	protected boolean inIdentifier;

	protected String uniformPath;

	protected DependencyExtractionSettings settings;
	protected DependencyExtractionIndexes dependencyExtractionIndexes;

	/**
	 * Defaults to DOT as the only separator that joins identifier parts into one qualified name.
	 */
	protected DependencyExtractorBase() {
		this(ETokenType.DOT);
	}

	protected DependencyExtractorBase(
			ETokenType... namespaceSeparators
	) {
		// EnumSet.copyOf throws on an empty collection, so at least one separator must be passed.
		this.namespaceSeparators = EnumSet.copyOf(Arrays.asList(namespaceSeparators));
	}

	@Override
	public List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo, DependencyExtractionIndexes dependencyExtractionIndexes,
			ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings
	) throws SolmeRioException {
		// Extractors keep per-file state in fields, so one instance must not process two files at
		// the same time.
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.dependencyExtractionIndexes = dependencyExtractionIndexes;
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.settings = dependencyExtractionSettings;

		// Resets the buffers and the previous token left over from the prior file so identifiers
		// do not leak across files.
		identifiers.clear();
		currentIdentifierTokens.clear();
		inIdentifier = false;
		previousTokenType = null;

		return extractDependencies(tokenElementInfo);
	}

	/** Creates a location from a given list of tokens. */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		return createLocation(uniformPath, tokens, /* startTokenIndex= */0);
	}

	/** Creates a location from a given array of tokens. */
	public static TextRegionLocation createLocation(String uniformPath, IToken... tokens) {
		return createLocation(uniformPath, Arrays.asList(tokens));
	}

	/** Shortcut to create location that spans from a certain token offset to the end of the token list. */
	public static TextRegionLocation createLocation(
			String uniformPath, List<IToken> tokens, int startTokenIndex
	) {
		// For raw tokens, the token line numbers are 0-based
		int rawStartLine = 1 + tokens.get(startTokenIndex).getLineNumber();
		// Token line numbers are 0-based, so a token on raw line 0 maps to line 1. The end line is
		// taken from the last token, not from the start index.
		int rawEndLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();
		return createLocation(uniformPath, tokens, startTokenIndex, rawStartLine, rawEndLine);
	}

	/**
	 * Creates a location from the given list of tokens, but instead of computing the real raw start and end line (from
	 * the token), these values are given explicitly.
	 */
	public static TextRegionLocation createLocation(
			String uniformPath, List<IToken> tokens, int startTokenIndex, int rawStartLine, int rawEndLine
	) {
		// This check runs only after the other overload has already called tokens.get, so there an
		// empty list fails earlier with an index exception.
		CCSMAssert.isFalse(tokens.isEmpty(), "Expected non-empty token list");

		int rawStartOffset = tokens.get(startTokenIndex).getOffset();

		// The region spans from the start token offset to the end offset of the last token, for
		// example tokens at 10..13 and 14..20 give 10..20.
		int rawEndOffset = CollectionUtils.getLast(tokens).getEndOffset();
		return new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Adds the current identifier and keeps current identifier buffer. */
	protected void addCurrentIdentifier(String uniformPath) {
		// The buffer must be non-empty here, otherwise createLocation fails.
		identifiers.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
	}

	/** Cuts the current identifier off at its last token of the given type, removing that token and all after it. */
	protected void removeLastPartOfCurrentIdentifier(ETokenType tokenType) {
		// Asserts that a token of this type is present. The tokens before it are copied first,
		// because clearing the list would also clear the subList view.
		int index = TokenStreamUtils.lastTokenMatching(currentIdentifierTokens, tokenType);
		CCSMAssert.isFalse(index == -1, "No token with type " + tokenType + " found");

		List<IToken> newIdentifierTokens = new ArrayList<>(currentIdentifierTokens.subList(0, index));
		currentIdentifierTokens.clear();
		currentIdentifierTokens.addAll(newIdentifierTokens);
	}

	/**
	 * Returns the current identifier text, consisting of all tokens that are identifier tokens or namespace
	 * separators.
	 */
	protected String getCurrentIdentifierText() {
		return TokenStreamTextUtils.concatTokenTexts(currentIdentifierTokens);
	}

	/** Adds the given token to the identifier buffer if currently inside an identifier. */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/**
	 * Handles the given token. If the previous token was an identifier, the current identifier is added to the
	 * identifier list and a new one is started. If the previous token was a namespace separator, the current token is
	 * part of the identifier so it gets added to the identifier buffer. Otherwise a new identifier is started.
	 */
	protected void handleIdentifier(IToken identifierToken) {
		// Two identifiers in a row mean the first one is complete, so it is recorded and a new
		// name starts.
		if (previousTokenType == ETokenType.IDENTIFIER) {
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		} else if (namespaceSeparators.contains(previousTokenType)) {
			currentIdentifierTokens.add(identifierToken);
		} else {
			// Any other previous token discards an unfinished buffer without recording it.
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		}

		inIdentifier = true;
	}

	/** Returns the raw tokens of the given element without the comment tokens. */
	protected static List<IToken> getRawTokensWithoutComments(TokenElementInfo tokenElementInfo) {
		// The predicate keeps tokens whose class is not COMMENT, despite its name.
		Predicate<? super IToken> isCommentPredicate = token -> token.getType()
				.getTokenClass() != ETokenType.ETokenClass.COMMENT;
		return CollectionUtils.filter(tokenElementInfo.getRawTokens(), isCommentPredicate);
	}

	protected abstract List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo
	) throws SolmeRioException;

	/**
	 * Tries the full name first, then strips trailing dot parts: "a.b.C.m" checks "a.b.C", then
	 * "a.b", then "a". Returns null when nothing is known and third-party dependencies are
	 * excluded.
	 */
	protected String resolveImportedType(String importedType, boolean includeThirdPartyDependencies) {
		/*
		 * Check for whole import to include full details for package or class imports
		 */
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		}

		String containingModuleOrClass = importedType;
		// Check for resolvable parts of the imported type
		while (containingModuleOrClass.indexOf('.') != -1) {
			containingModuleOrClass = StringUtils.removeLastPart(containingModuleOrClass, '.');

			if (typeLookupEnvironment.isKnownType(containingModuleOrClass)) {
				return containingModuleOrClass;
			}
		}

		// Unknown imports are returned unchanged only when third-party dependencies are requested.
		if (includeThirdPartyDependencies) {
			return importedType;
		}
		return null;
	}
}
