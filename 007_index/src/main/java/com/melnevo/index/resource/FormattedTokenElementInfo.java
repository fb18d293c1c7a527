package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.issue_reference.IssueReference;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.highlighting.SourceCodeStyle;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Directly indexed {@link ETokenElement}, in which no resource needs to be
 * loaded to show the filtered file content, because both the content and
 * formatting information are already included in the index entry.
 *
 */
@IndexValueClass
public class FormattedTokenElementInfo extends TokenElementInfo {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * A triple consisting of start offset of a token, end offset, and a style
	 * index.
	 */
	@JsonProperty("tokens")
	private final List<Integer> tokens = new ArrayList<>();

	/** A set of distinct token styles used in this file. */
	@JsonProperty("styles")
	private final List<TokenStyle> styles = new ArrayList<>();

	/** Mapping of original styles to styles for highlighted links in comments. */
	@JsonIgnore
	private final TwoDimHashMap<Integer, Boolean, Integer> highlightedStyleIndex = new TwoDimHashMap<>();

	/** Map code offsets to code links. */
	@JsonProperty("codeLinks")
	private final Map<Integer, ElementLocation> codeLinks = new HashMap<>();

	/** Map comment offsets to the issue references. */
	@JsonProperty("issueReferencesByCommentOffset")
	private final Map<Integer, List<IssueReference>> issueReferencesByCommentOffset = new HashMap<>();

	/** A list of all issue references. */
	@JsonProperty("issueReferences")
	private List<IssueReference> issueReferences = new ArrayList<>();

	/** Contains additional information on the resource's type. */
	@JsonProperty("extendedResourceTypes")
	private Set<EExtendedResourceType> extendedResourceTypes = EnumSet.noneOf(EExtendedResourceType.class);

	/** Whether the shallow parser supports the file's language. */
	@JsonProperty("isSupportedByShallowParser")
	private final boolean isSupportedByShallowParser;

	/**
	 * Constructor. Assumes that C++/CLI is not enabled.
	 *
	 * @param elementInfo         the raw resource content to be inserted in a format for
	 *                            directly displaying source code
	 * @param extendedResourceTypes additional information on the resource's type
	 */
	public FormattedTokenElementInfo(TokenElementInfo elementInfo, Set<EExtendedResourceType> extendedResourceTypes) {
		this(elementInfo, extendedResourceTypes, false);
	}

	/**
	 * Constructor.
	 *
	 * @param elementInfo         the raw resource content to be inserted in a format for
	 *                            directly displaying source code
	 * @param msCppCliEnabled     if {@code true}, C++/CLI is enabled
	 * @param extendedResourceTypes additional information on the resource's type
	 */
	public FormattedTokenElementInfo(TokenElementInfo elementInfo, Set<EExtendedResourceType> extendedResourceTypes, boolean msCppCliEnabled) {
		super(elementInfo);
		this.extendedResourceTypes = extendedResourceTypes;

		ELanguage language = elementInfo.getLanguage();
		// The scanner and the style pass both work on the same text, so every recorded offset
		// indexes into that text; the flat token list therefore stays valid only as long as
		// getText() returns this exact content.
		List<IToken> scannedTokens = ScannerUtils.getTokens(elementInfo.getText(), language,
				elementInfo.getUniformPath());
		insertStyledTokens(language, elementInfo.getText(), scannedTokens, tokens, styles, getFilterDeletions(),
				msCppCliEnabled);
		// Computed once at construction and serialized, so the flag reflects the shallow parser's
		// language support at indexing time.
		this.isSupportedByShallowParser = ShallowParserFactory.getSupportedLanguages().contains(language);
	}

	/**
	 * Adds the issue reference token regions to the formatted tokens.
	 */
	public void addIssueReferencesIntoFormattedTokens(List<IssueReference> issueReferences) {
		this.issueReferences = issueReferences;
		Map<Integer, Set<OffsetBasedRegion>> regionsByCommentOffset = getRegionsByCommentOffset(issueReferences);

		// The list is rebuilt in place: iterate over a snapshot and re-emit each triple, either
		// unchanged or split into several. Without the copy, appending while reading would loop
		// over the newly added entries.
		List<Integer> tokensCopy = new ArrayList<>(tokens);
		tokens.clear();
		for (int i = 0; i < tokensCopy.size(); i += 3) {
			int startTokenOffset = tokensCopy.get(i);
			int endTokenOffset = tokensCopy.get(i + 1);
			int styleIndex = tokensCopy.get(i + 2);
			// Only comment styles can carry issue references; everything else is passed through
			// with its original offsets and style index.
			if (!styles.get(styleIndex).comment) {
				// Split formatted tokens only in comments
				addIndicesIntoFormattedTokens(startTokenOffset, endTokenOffset, styleIndex);
				continue;
			}

			// Lookup is by exact token start offset, so a region is applied only when its comment
			// offset equals the start of a comment token.
			Set<OffsetBasedRegion> issueReferenceRegions = regionsByCommentOffset.get(startTokenOffset);
			if (issueReferenceRegions == null) {
				// Nothing to split in this comment
				addIndicesIntoFormattedTokens(startTokenOffset, endTokenOffset, styleIndex);
				continue;
			}
			// Splitting walks left to right, so regions must be ordered by start; overlapping
			// regions would produce overlapping triples.
			List<OffsetBasedRegion> sortedIssueReferenceRegions = issueReferenceRegions.stream()
					.sorted(Comparator.comparing(SimpleRegion::getStart))
					.collect(Collectors.toList());
			splitFormattedTokensInComments(sortedIssueReferenceRegions, startTokenOffset, endTokenOffset, styleIndex);
		}
	}

	/**
	 * Returns a map of the {@link IssueReference} regions by the comment offset
	 * in which the {@link IssueReference} occurs. Also records the issue
	 * references in {@link #issueReferencesByCommentOffset}.
	 */
	private Map<Integer, Set<OffsetBasedRegion>> getRegionsByCommentOffset(List<IssueReference> issueReferences) {
		Map<Integer, Set<OffsetBasedRegion>> regionsByCommentOffset = new HashMap<>();
		for (IssueReference issueReference : issueReferences) {
			PairList<Integer, OffsetBasedRegion> commentOffsetsWithRegions = issueReference.getCommentOffsetsWithRegions();

			for (Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion : commentOffsetsWithRegions) {
				Integer commentOffset = commentOffsetWithRegion.getFirst();
				// LinkedHashSet drops duplicate regions reported by several references for the
				// same comment, so each region is split only once.
				regionsByCommentOffset.computeIfAbsent(commentOffset, key -> new LinkedHashSet<>())
						.add(commentOffsetWithRegion.getSecond());
				// Unlike the region set, this list keeps one entry per reference, so a reference
				// with two regions in the same comment is recorded twice.
				issueReferencesByCommentOffset.computeIfAbsent(commentOffset, key -> new ArrayList<>())
						.add(issueReference);
			}
		}
		return regionsByCommentOffset;
	}

	/**
	 * Splits the formatted tokens in a comment into a new formatted token with
	 * a new style suited for the issue reference.
	 */
	private void splitFormattedTokensInComments(List<OffsetBasedRegion> issueReferenceRegions, int commentStartOffset,
			int commentEndOffset, int styleIndex) {
		// This cache is local to one call, so getOrCreateStyleIndex may append an issue style
		// already present in styles; different calls can therefore leave equal styles at several
		// indices.
		Map<TokenStyle, Integer> styleIndexes = new HashMap<>();
		TokenStyle commentStyle = styles.get(styleIndex);
		// Style bit 1 means bold, so the issue reference keeps the comment color in bold and is
		// flagged as both delimiter and comment.
		TokenStyle issueReferenceStyle = new TokenStyle(
				new ImmutablePair<>(commentStyle.color, 1), commentStyle.identifier,
				true, true);
		int startTokenOffset = commentStartOffset;
		for (OffsetBasedRegion region : issueReferenceRegions) {
			// Got a region within a comment (e.g. MY-42)
			int issueReferenceIdStartOffset = commentStartOffset + region.getStart();
			int issueIdEndOffset = commentStartOffset + region.getEnd();

			// Add comment style before issue id offset
			addIndicesIntoFormattedTokens(startTokenOffset, issueReferenceIdStartOffset - 1, styleIndex);
			// Add issue reference style within the issue id offset
			Integer issueReferenceStyleIndex = getOrCreateStyleIndex(styles, styleIndexes, issueReferenceStyle);
			// End offsets in tokens are inclusive, hence the minus one on the exclusive region
			// end.
			addIndicesIntoFormattedTokens(issueReferenceIdStartOffset, issueIdEndOffset - 1, issueReferenceStyleIndex);

			// Resumes one past the exclusive end, so the character right at the region end belongs
			// to no triple. Adjacent regions can yield a start greater than end.
			startTokenOffset = issueIdEndOffset + 1;
		}
		// Add comment style after last issue reference
		addIndicesIntoFormattedTokens(startTokenOffset, commentEndOffset, styleIndex);
	}

	/**
	 * Adds the formatted token offsets and style into {@link #tokens}
	 */
	private void addIndicesIntoFormattedTokens(int startTokenOffset, int endTokenOffset, int styleIndex) {
		tokens.add(startTokenOffset);
		tokens.add(endTokenOffset);
		tokens.add(styleIndex);
	}

	/**
	 * Inserts styled tokens for the given scanner tokens of the text content.
	 * The results (tokens as offsets and styles) are inserted into the given
	 * lists.
	 */
	public static void insertStyledTokens(ELanguage language, String textContent, List<IToken> scannerTokens,
			List<Integer> tokens, List<TokenStyle> styles, Collection<Deletion> filterDeletions,
			boolean msCppCliEnabled) {
		// Line-based languages have no meaningful tokens; the text is split only into plain and
		// filtered spans.
		if (language == ELanguage.LINE) {
			insertStyledTokensForLineLanguage(textContent, tokens, styles, filterDeletions);
			return;
		}
		SourceCodeStyle style = SourceCodeStyle.get(language);

		Map<TokenStyle, Integer> styleIndexes = new HashMap<>();
		for (int i = 0; i < scannerTokens.size(); i++) {
			IToken token = scannerTokens.get(i);
			IToken previousToken = null;
			if (i > 0) {
				previousToken = scannerTokens.get(i - 1);
			}
			IToken nextToken = null;
			if (i < scannerTokens.size() - 1) {
				nextToken = scannerTokens.get(i + 1);
			}
			ImmutablePair<Color, Integer> rawStyle = style.getStyle(token, previousToken, nextToken);
			// Without C++/CLI, its keywords are ordinary identifiers in standard C++, so they get
			// default black and are marked as identifiers below.
			boolean shouldConvertKeywordToIdentifier = language == ELanguage.CPP && !msCppCliEnabled
					&& CppLanguageFeatureParser.MS_CPP_CLI_KEYWORDS.contains(token.getType());
			if (shouldConvertKeywordToIdentifier) {
				// use default styling
				rawStyle = new ImmutablePair<>(Color.BLACK, 0);
			}
			// Filtering changes only the color; the bold/italic bits in the second element are
			// kept.
			if (Deletion.isFilteredOffset(token.getOffset(), filterDeletions)) {
				// gray out these tokens
				rawStyle = new ImmutablePair<>(Color.LIGHT_GRAY, rawStyle.getSecond());
			}
			TokenStyle tokenStyle = createTokenStyle(token, rawStyle, shouldConvertKeywordToIdentifier);

			// Identical styles share one index, so styles holds each distinct style once per call
			// and tokens refer to it by position.
			Integer styleIndex = getOrCreateStyleIndex(styles, styleIndexes, tokenStyle);

			tokens.add(token.getOffset());
			tokens.add(token.getEndOffset());
			tokens.add(styleIndex);
		}
	}

	/**
	 * Either returns an existing style index for the given {@link TokenStyle}
	 * or creates a new one.
	 */
	private static @NonNull Integer getOrCreateStyleIndex(List<TokenStyle> styles,
			Map<TokenStyle, Integer> styleIndexes, TokenStyle tokenStyle) {
		Integer styleIndex = styleIndexes.get(tokenStyle);
		if (styleIndex == null) {
			// Index equals the list size before append, so it always points at the element just
			// added.
			styleIndex = styles.size();
			styles.add(tokenStyle);
			styleIndexes.put(tokenStyle, styleIndex);
		}
		return styleIndex;
	}

	/** Creates a {@link TokenStyle} from the given arguments. */
	private static @NonNull TokenStyle createTokenStyle(IToken token, ImmutablePair<Color, Integer> rawStyle,
			boolean shouldConvertKeywordToIdentifier) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return createTokenStyle(rawStyle,
				shouldConvertKeywordToIdentifier || token.getType() == ETokenType.IDENTIFIER,
				tokenClass == ETokenType.ETokenClass.DELIMITER, tokenClass == ETokenType.ETokenClass.COMMENT);
	}

	/** Creates a {@link TokenStyle} from the given arguments. */
	private static @NonNull TokenStyle createTokenStyle(ImmutablePair<Color, Integer> rawStyle, boolean identifier,
			boolean delimiter,
			boolean comment) {
		return new TokenStyle(rawStyle, identifier, delimiter, comment);
	}

	/** Creates a {@link TokenStyle} representing plain text in the given color. */
	private static @NonNull TokenStyle createPlainTextTokenStyle(Color color) {
		return createTokenStyle(SourceCodeStyle.style(color), false, false, false);
	}

	/**
	 * Inserts plain text tokens and grayed out tokens for filtered regions for
	 * a line-based language.
	 */
	private static void insertStyledTokensForLineLanguage(String textContent, List<Integer> tokens,
			List<TokenStyle> styles, Collection<Deletion> filterDeletions) {
		TokenStyle plainTextStyle = createPlainTextTokenStyle(Color.BLACK);
		TokenStyle filteredTextStyle = createPlainTextTokenStyle(Color.LIGHT_GRAY);

		Map<TokenStyle, Integer> styleIndexes = new HashMap<>();
		int currentOffset = 0;
		// Deletions are assumed ordered and non-overlapping; the text between them is emitted as
		// plain. Deletion offsets have exclusive ends, converted to inclusive with minus one.
		for (Deletion deletion : filterDeletions) {
			// add plain text before this deletion
			if (deletion.getStartOffset() != 0) {
				tokens.add(currentOffset);
				tokens.add(deletion.getStartOffset() - 1);
				tokens.add(getOrCreateStyleIndex(styles, styleIndexes, plainTextStyle));
			}

			// add deletion itself with special styling
			tokens.add(deletion.getStartOffset());
			tokens.add(deletion.getEndOffset() - 1);
			tokens.add(getOrCreateStyleIndex(styles, styleIndexes, filteredTextStyle));
			currentOffset = deletion.getEndOffset();
		}

		// Covers trailing text after the last deletion, or the whole text when there are no
		// deletions. Empty text yields no triples.
		if (currentOffset < textContent.length()) {
			tokens.add(currentOffset);
			tokens.add(textContent.length() - 1);
			tokens.add(getOrCreateStyleIndex(styles, styleIndexes, plainTextStyle));
		}
	}

	/**
	 * Returns the index of the highlighted version of the style at styleIndex.
	 */
	private int getHighlightedStyleIndex(int styleIndex, boolean broken) {
		// Cached per (original style, broken) pair so repeated links reuse one appended style
		// instead of growing styles each time.
		Integer result = highlightedStyleIndex.getValue(styleIndex, broken);

		if (result == null) {
			// The index is reserved before the style is appended, matching the position add will
			// use.
			result = styles.size();
			highlightedStyleIndex.putValue(styleIndex, broken, result);

			TokenStyle originalStyle = styles.get(styleIndex);
			Color c = originalStyle.color;
			if (broken) {
				c = Color.RED;
			}
			// Links toggle boldness relative to the original and always get the third flag set;
			// broken links are drawn red.
			styles.add(new TokenStyle(c, !originalStyle.bold, originalStyle.italic, true,
					false, false));
		}

		return result;
	}

	/**
	 * Returns the internal source code tokens, each given as a triple
	 * (offset,end offset,style index).
	 */
	public UnmodifiableList<Integer> getTokenStyleIndices() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Returns the distinct {@link TokenStyle}s used in this file. The tokens
	 * refer to these styles by their index in this list.
	 */
	public List<TokenStyle> getStyles() {
		return styles;
	}

	/**
	 * An immutable type only containing highlighting information for the
	 * tokens.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TokenStyle implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** Property for color. */
		private static final String COLOR_PROPERTY = "color";

		/** Property for the background color. */
		private static final String BACKGROUND_PROPERTY = "background";

		/** Property for boldness. */
		private static final String BOLD_PROPERTY = "bold";

		/** Property for italics. */
		private static final String ITALIC_PROPERTY = "italic";

		/** Property for whether the style is an identifier. */
		private static final String IDENTIFIER_PROPERTY = "identifier";

		/** Property for whether the style is a delimiter. */
		private static final String DELIMITER_PROPERTY = "delimiter";

		/** Foreground color. */
		@JsonProperty(COLOR_PROPERTY)
		private final Color color;

		/** Background color. May be null to indicate no background. */
		@JsonProperty(BACKGROUND_PROPERTY)
		private final @Nullable Color background = null;

		/** Boldness. */
		@JsonProperty(BOLD_PROPERTY)
		private final boolean bold;

		/** Italics. */
		@JsonProperty(ITALIC_PROPERTY)
		private final boolean italic;

		/**
		 * Whether or not the token type is {@link ETokenType#IDENTIFIER}.
		 */
		@JsonProperty(IDENTIFIER_PROPERTY)
		private final boolean identifier;

		/**
		 * Whether or not the token class is a delimiter.
		 */
		@JsonProperty(DELIMITER_PROPERTY)
		private final boolean delimiter;

		/** Whether the token represents a comment or part thereof. */
		@JsonIgnore
		private final boolean comment;

		/** Creates a {@link TokenStyle} from the given {@link SourceCodeStyle} style pair. */
		public TokenStyle(ImmutablePair<Color, Integer> style, boolean identifier, boolean delimiter, boolean comment) {
			// Style bit 1 is bold and bit 2 is italic; e.g. 3 gives bold italic, 0 neither.
			this(style.getFirst(), (style.getSecond() & 1) != 0,
					(style.getSecond() & 2) != 0, identifier, delimiter, comment);
		}

		/** Creates a {@link TokenStyle} from the given data. */
		@JsonCreator
		private TokenStyle(@JsonProperty(COLOR_PROPERTY) String rawColor, @JsonProperty(BOLD_PROPERTY) boolean bold,
				@JsonProperty(ITALIC_PROPERTY) boolean italic,
				@JsonProperty(IDENTIFIER_PROPERTY) boolean identifier,
				@JsonProperty(DELIMITER_PROPERTY) boolean delimiter) {
			// The comment flag is not serialized, so deserialized styles are never treated as
			// comments by the splitting passes.
			this(ColorUtils.fromString(rawColor), bold, italic, identifier, delimiter, false);
		}

		/** Creates a {@link TokenStyle} from the given data. */
		private TokenStyle(Color color, boolean bold, boolean italic, boolean identifier, boolean delimiter,
				boolean comment) {
			this.color = color;
			this.bold = bold;
			this.italic = italic;
			this.identifier = identifier;
			this.delimiter = delimiter;
			this.comment = comment;
		}

		/** Returns the color. */
		public Color getColor() {
			return this.color;
		}

		/**
		 * Whether or not the token type is {@link ETokenType#IDENTIFIER}.
		 */
		public boolean isIdentifier() {
			return this.identifier;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Hash and equality include comment, so a comment and non-comment style with the same
			// look stay distinct indices.
			return Objects.hash(color, bold, italic, identifier, delimiter, comment);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof TokenStyle)) {
				return false;
			}
			TokenStyle other = (TokenStyle) obj;
			return bold == other.bold && italic == other.italic && identifier == other.identifier
					&& Objects.equals(color, other.color) && delimiter == other.delimiter
					&& comment == other.comment;
		}

	}

	/**
	 * Resolves a {@link CommentPartLink} for the given (prefix of) a comment.
	 */
	public interface ICommentPartLinker<X extends Exception> {

		/** Extracts a possible link at the beginning of the given text. */
		Optional<CommentPartLink> extractLink(String text) throws X;
	}

	/**
	 * Maps the given {@link IToken} in this file to the given line in that
	 * file.
	 */
	public void mapTokenToFile(IToken token, String uniformPath, int line) {
		// Only line numbers are known here, so the offset fields are given as -1.
		codeLinks.put(token.getOffset(), new TextRegionLocation(uniformPath, -1, -1, line, line));
	}

	/**
	 * Maps the given {@link IToken} (via its start offset) in this file to the
	 * given location (most general form).
	 */
	public void mapTokenToLocation(int rawStartOffset, ElementLocation location) {
		codeLinks.put(rawStartOffset, location);
	}

	/**
	 * Maps parts of comments to link destinations. The given
	 * {@link ICommentPartLinker} is used for each comment in order to extract a
	 * {@link CommentPartLink}. Each comment is iteratively processed in this
	 * way. All links are then mapped to their destinations and are represented
	 * by separate tokens in {@link #tokens}.
	 */
	public <X extends Exception> void mapCommentParts(ICommentPartLinker<X> linker) throws X {
		List<Integer> tokensCopy = new ArrayList<>(tokens);
		tokens.clear();

		for (int i = 0; i < tokensCopy.size(); i += 3) {
			int start = tokensCopy.get(i);
			int end = tokensCopy.get(i + 1);
			int styleIndex = tokensCopy.get(i + 2);

			if (!styles.get(styleIndex).comment) {
				tokens.add(start);
				tokens.add(end);
				tokens.add(styleIndex);
				continue;
			}

			handleCommentToken(linker, start, end, styleIndex);
		}
	}

	/**
	 * Handles a single comment token by finding all link parts iteratively and
	 * mapping them accordingly.
	 */
	private <X extends Exception> void handleCommentToken(ICommentPartLinker<X> linker, int start, int end,
			int styleIndex) throws X {
		// End offsets are inclusive, hence end + 1 in substring.
		String commentText = getText().substring(start, end + 1);

		while (start <= end) {
			// The linker sees the remaining comment text each round, so link offsets are relative
			// to the current start, not to the comment start.
			Optional<CommentPartLink> link = linker.extractLink(commentText);
			if (link.isEmpty()) {
				break;
			}

			// A link at position 0 leaves no leading comment part to emit.
			if (link.get().start > 0) {
				// part of comment up to link
				tokens.add(start);
				tokens.add(start + link.get().start - 1);
				tokens.add(styleIndex);
			}
			// actual link
			tokens.add(start + link.get().start);
			// Link end is exclusive; the stored end offset is inclusive.
			tokens.add(start + link.get().end - 1);
			// An abbreviated qualified name cannot be resolved precisely and is styled as broken.
			boolean brokenLink = link.get().linkLocation instanceof QualifiedNameLocation
					&& ((QualifiedNameLocation) link.get().linkLocation).isAbbreviated();
			tokens.add(getHighlightedStyleIndex(styleIndex, brokenLink));

			mapTokenToLocation(start + link.get().start, link.get().linkLocation);

			// Advancing by link end is always positive because CommentPartLink requires start <
			// end and start is at least 0 in practice, so the loop progresses.
			start += link.get().end;
			commentText = commentText.substring(link.get().end);
		}

		// Also covers comments with no links, which are re-emitted whole.
		if (start <= end) {
			// remainder of comment
			tokens.add(start);
			tokens.add(end);
			tokens.add(styleIndex);
		}
	}

	/**
	 * Represents a "link" part extracted from a (possibly longer) text, such as
	 * a file name.
	 */
	public static class CommentPartLink {

		/** The start of the link at the beginning of the text. */
		private final int start;

		/** The end of the link at the beginning of the text (exclusive). */
		private final int end;

		/** The location that is linked. */
		private final ElementLocation linkLocation;

		/**
		 * Constructor. The start must be less than the end.
		 */
		public CommentPartLink(int start, int end, ElementLocation linkLocation) {
			// Guarantees each extracted link consumes text, which keeps the comment loop from
			// spinning.
			CCSMAssert.isTrue(start < end, "Start must be less than end!");
			this.start = start;
			this.end = end;
			this.linkLocation = linkLocation;
		}
	}
}
