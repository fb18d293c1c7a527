package com.melnevo.index.comment_analysis;

import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.comment_analysis.identifier.EStemmer;
import com.melnevo.index.comment_analysis.identifier.EStopWords;
import com.melnevo.index.comment_analysis.utils.CommentUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Base class of the analysis steps that classify the comments of source files into {@link ECommentCategory categories}
 * and report comments of poor quality: commented-out code, empty, trivial and unrelated interface comments, short and
 * long inline comments, and comments with exclamation or question marks.
 */
public abstract class CommentClassificationAnalysisBase extends CommentAnalysisBase {

	/** The recognizers of commented-out code by language; comment classification supports exactly these languages. */
	public static final Map<ELanguage, CommentedCodeClassifier> CLASSIFIERS = createClassifiers();

	/** Inline comments with fewer words are short. */
	private static final int MIN_INLINE_COMMENT_WORDS = 2;

	/** Inline comments with more words are long. */
	private static final int MAX_INLINE_COMMENT_WORDS = 30;

	/** Interface comments need at least this many words to be judged unrelated to their entity. */
	private static final int MIN_WORDS_FOR_UNRELATED = 3;

	/** Words of the text of a comment. */
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}\\p{N}_]+");

	/** Words that mark a copyright or licence notice. */
	private static final Pattern COPYRIGHT_PATTERN = Pattern.compile("(?i)copyright|\\(c\\)|©|licen[cs]e");

	/** Builds the classifiers of the supported languages. */
	private static Map<ELanguage, CommentedCodeClassifier> createClassifiers() {
		Map<ELanguage, CommentedCodeClassifier> classifiers = new EnumMap<>(ELanguage.class);
		Set<ETokenType> cLikeEnds = Set.of(ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE);
		for (ELanguage language : List.of(ELanguage.JAVA, ELanguage.CS, ELanguage.C, ELanguage.CPP,
				ELanguage.CPP_MS_CLI, ELanguage.JAVASCRIPT, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP,
				ELanguage.PHP, ELanguage.RUST)) {
			classifiers.put(language, new CommentedCodeClassifier(language, cLikeEnds, false));
		}
		classifiers.put(ELanguage.PYTHON, new CommentedCodeClassifier(ELanguage.PYTHON, Set.of(ETokenType.COLON), true));
		classifiers.put(ELanguage.ABAP, new CommentedCodeClassifier(ELanguage.ABAP, Set.of(ETokenType.DOT), false));
		return Collections.unmodifiableMap(classifiers);
	}

	/** Returns the languages that comment classification supports. */
	public static Set<ELanguage> getSupportedLanguages() {
		return CLASSIFIERS.keySet();
	}

	/** Returns whether comment classification supports the given language. */
	public static boolean isSupportedLanguage(ELanguage language) {
		return CLASSIFIERS.containsKey(language);
	}

	/** Returns whether comment classification supports the language of the given name (as in {@link ELanguage}). */
	public static boolean isSupportedLanguage(String languageName) {
		ELanguage language = EnumUtils.getEnum(ELanguage.class, languageName);
		return language != null && isSupportedLanguage(language);
	}

	/**
	 * Classifies the comments of the given element, whose language must be supported; adjacent line comments count as
	 * one comment. Comments matching one of the tag patterns are task comments.
	 */
	protected static List<ClassifiedComment> classifyComments(TokenElementInfo element, boolean commentInsideAllowed,
			List<Pattern> tagPatterns) {
		CommentedCodeClassifier codeClassifier = CLASSIFIERS.get(element.getLanguage());
		Map<Integer, ShallowEntity> documentedEntityByLine = new HashMap<>();
		CommentCompletenessAnalyzerBase.create(element, false, commentInsideAllowed).getInterfaceComments()
				.forEach((entity, comment) -> documentedEntityByLine.put(comment.getLineNumber(), entity));

		List<IToken> tokens = unifyMultipleSingleLineComments(element.getTokens());
		int firstCodeOffset = Integer.MAX_VALUE;
		for (IToken token : tokens) {
			if (!TokenUtils.isCommentToken(token) && token.getType().getTokenClass() != ETokenClass.WHITESPACE) {
				firstCodeOffset = token.getOffset();
				break;
			}
		}

		List<ClassifiedComment> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (!TokenUtils.isCommentToken(token)) {
				continue;
			}
			String text = String.join("\n", CommentUtils.getCommentTextLines(token));
			ShallowEntity entity = null;
			for (int line = token.getLineNumber(); line <= getLastLineNumber(token) && entity == null; line++) {
				entity = documentedEntityByLine.get(line);
			}
			boolean beforeCode = token.getOffset() < firstCodeOffset;
			ECommentCategory category;
			if (codeClassifier.isCommentedOutCode(token)) {
				category = ECommentCategory.CODE;
			} else if (tagPatterns.stream().anyMatch(pattern -> pattern.matcher(text).find())) {
				category = ECommentCategory.TASK;
			} else if (beforeCode && COPYRIGHT_PATTERN.matcher(text).find()) {
				category = ECommentCategory.COPYRIGHT;
			} else if (entity != null) {
				category = ECommentCategory.INTERFACE;
			} else if (beforeCode) {
				category = ECommentCategory.HEADER;
			} else if (isSectionComment(tokens, i, text)) {
				category = ECommentCategory.SECTION;
			} else {
				category = ECommentCategory.INLINE;
			}
			result.add(new ClassifiedComment(token, text, category, entity));
		}
		return result;
	}

	/**
	 * Returns whether the comment at the index heads a section: it consists of separator characters only (e.g.
	 * "-----"), or stands on a line of its own with a blank line after it.
	 */
	private static boolean isSectionComment(List<IToken> tokens, int index, String text) {
		if (text.strip().length() >= 3 && WORD_PATTERN.matcher(text).results().findAny().isEmpty()) {
			return true;
		}
		IToken comment = tokens.get(index);
		IToken previous = findNonWhitespaceToken(tokens, index, -1);
		IToken next = findNonWhitespaceToken(tokens, index, 1);
		boolean ownLine = previous == null || getLastLineNumber(previous) < comment.getLineNumber();
		return ownLine && next != null && next.getLineNumber() > getLastLineNumber(comment) + 1;
	}

	/** Returns the next token from the index in the direction (1 or -1) that is no whitespace, or null. */
	private static @Nullable IToken findNonWhitespaceToken(List<IToken> tokens, int index, int direction) {
		for (int i = index + direction; i >= 0 && i < tokens.size(); i += direction) {
			if (tokens.get(i).getType().getTokenClass() != ETokenClass.WHITESPACE) {
				return tokens.get(i);
			}
		}
		return null;
	}

	/** Returns the number of characters that are no white space in the text of the token. */
	protected static int countNonWhitespaceCharacters(IToken token) {
		return (int) token.getText().chars().filter(c -> !Character.isWhitespace(c)).count();
	}

	/** Returns the findings on the quality of the given classified comments of one file. */
	protected static List<IndexFinding> createClassificationFindings(List<ClassifiedComment> comments,
			LocationBuilderBase locationBuilder) {
		List<IndexFinding> findings = new ArrayList<>();
		for (ClassifiedComment comment : comments) {
			ECommentCategory category = comment.category();
			if (category == ECommentCategory.CODE) {
				findings.add(createFinding("Commented Out Code", "Commented-out code", comment, locationBuilder));
				continue;
			}
			if (category == ECommentCategory.INTERFACE) {
				addInterfaceCommentFindings(comment, locationBuilder, findings);
			} else if (category == ECommentCategory.INLINE) {
				int words = getWords(comment.text()).size();
				if (words < MIN_INLINE_COMMENT_WORDS) {
					findings.add(createFinding("Short Inline Comment", "Short inline comment", comment, locationBuilder));
				} else if (words > MAX_INLINE_COMMENT_WORDS) {
					findings.add(createFinding("Long Inline Comment",
							"Long inline comment (" + words + " words)", comment, locationBuilder));
				}
			}
			if ((category == ECommentCategory.INLINE || category == ECommentCategory.INTERFACE)
					&& (comment.text().contains("!") || comment.text().contains("?"))) {
				findings.add(createFinding("Exclamation or Question Mark in Comment",
						"Comment contains exclamation or question mark", comment, locationBuilder));
			}
		}
		return findings;
	}

	/** Adds the findings for an empty, trivial or unrelated interface comment. */
	private static void addInterfaceCommentFindings(ClassifiedComment comment, LocationBuilderBase locationBuilder,
			List<IndexFinding> findings) {
		List<String> descriptionWords = getStemmedContentWords(getDescription(comment.text()));
		if (getWords(comment.text()).isEmpty()) {
			findings.add(createFinding("Empty Interface Comment", "Empty interface comment", comment, locationBuilder));
			return;
		}
		ShallowEntity entity = comment.entity();
		if (entity == null || entity.getName() == null || descriptionWords.isEmpty()) {
			return;
		}
		Set<String> nameWords = new HashSet<>(getStemmedContentWords(entity.getName()));
		if (nameWords.isEmpty()) {
			return;
		}
		if (nameWords.containsAll(descriptionWords)) {
			findings.add(createFinding("Trivial Member Comment",
					"Interface comment only repeats the name " + entity.getName(), comment, locationBuilder));
		} else if (isMember(entity) && descriptionWords.size() >= MIN_WORDS_FOR_UNRELATED
				&& Collections.disjoint(nameWords, descriptionWords)) {
			findings.add(createFinding("Unrelated Member Comment",
					"Interface comment seems unrelated to " + entity.getName(), comment, locationBuilder));
		}
	}

	/** Returns whether the entity is a method (other than a constructor) or an attribute. */
	private static boolean isMember(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE || entity.getType() == EShallowEntityType.METHOD
				&& !entity.getSubtype().toLowerCase(Locale.ROOT).contains("constructor");
	}

	/** Returns the description of a doc comment: its text before the first tag line (e.g. "@param"). */
	private static String getDescription(String text) {
		StringBuilder description = new StringBuilder();
		for (String line : text.split("\n")) {
			if (line.startsWith("@") || line.startsWith(":param") || line.startsWith(":return")) {
				break;
			}
			description.append(line).append('\n');
		}
		return description.toString();
	}

	/** Returns the words of the text. */
	private static List<String> getWords(String text) {
		return WORD_PATTERN.matcher(text).results().map(match -> match.group()).toList();
	}

	/**
	 * Returns the stems of the words of the text that are no stop words, with compound words (e.g. "getName") broken
	 * into their parts.
	 */
	private static List<String> getStemmedContentWords(String text) {
		List<String> result = new ArrayList<>();
		for (String word : getWords(text)) {
			for (String part : CompoundBreaker.breakCompound(word, true)) {
				if (!EStopWords.isAnyStopWord(part)) {
					result.add(EStemmer.ENGLISH.stem(part));
				}
			}
		}
		return result;
	}

	/** Creates a finding of the given group on the comment. */
	private static IndexFinding createFinding(String group, String message, ClassifiedComment comment,
			LocationBuilderBase locationBuilder) {
		return new IndexFinding(group, CommentCompletenessAnalyzerBase.FINDING_CATEGORY, message,
				getCommentLocation(comment.token(), locationBuilder));
	}

	/**
	 * A comment with its text (without comment markers), its category and, for interface comments, the entity it
	 * documents.
	 */
	protected record ClassifiedComment(IToken token, String text, ECommentCategory category,
			@Nullable ShallowEntity entity) {
	}
}
