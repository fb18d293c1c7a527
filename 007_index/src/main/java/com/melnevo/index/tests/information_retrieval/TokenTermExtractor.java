package com.melnevo.index.tests.information_retrieval;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.melnevo.index.comment_analysis.identifier.EStemmer;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.tests.information_retrieval.data.StopWordSet;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Helper class to preprocess token content
 */
public class TokenTermExtractor {

    /**
     * List of chars which need to be removed.
     */
    private static final Set<Character> CHARS_TO_REMOVE = Set.of(
            '/', '*', '.', ',', ';', ':', '!', '?', '=', '(', ')', '{', '}', '[', ']', '"', '-', '+', '~', '^', '&',
            '|', '\'', '\n', '%', '@', '>', '<', '`');

    /**
     * Matches words with CamelCase like 'camelCase' and splits them.
     */
    private static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("([a-z]+)([A-Z])");

    /**
     * Matches words with PascalCase like 'PascalCase' and splits them.
     */
    private static final Pattern PASCAL_CASE_PATTERN = Pattern.compile("([A-Z]{1,100})([A-Z])([a-z]+)");

    /**
     * The token literal types to keep
     */
    private static final Set<ETokenType> RELEVANT_LITERAL_TYPES = Set.of(ETokenType.STRING_LITERAL,
            ETokenType.BACKTICK_STRING_LITERAL, ETokenType.REGEX_LITERAL, ETokenType.TEMPLATE_LITERAL,
            ETokenType.CLASS_LITERAL);

    /**
     * Identifiers of {@link ShallowEntity}s acting as relevant context for the comment.
     */
    private static final Set<String> RELEVANT_CONTEXT_SUBTYPES = Set.of("package", "import", "static import", "include",
            "require");

    /**
     * Extracts the content of the given token list and returns it as list of terms
     */
    public static List<String> extractContentAsList(List<IToken> tokens) {
        // Terms from all non-macro tokens are gathered first and lowercased once at the end, so
        // every caller gets lowercase terms whatever the token source.
        List<String> result = new ArrayList<>();
        tokens.stream().filter(token -> !TokenUtils.isMacroGenerated(token))
                .forEach(token -> extractContentToList(token, result));
        return result.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Extracts the content of the given token list as a bag of words, i.e. the terms with the number of their
     * occurrences.
     */
    public static CounterSet<String> extractContentAsBagOfWords(List<IToken> tokens) {
        CounterSet<String> bagOfWords = new CounterSet<>();
        bagOfWords.incAll(extractContentAsList(tokens));
        return bagOfWords;
    }

    /**
     * Tries to extract all words that are part of keywords (e.g. "using" from C# "using System;" syntax)
     */
    public static List<String> extractFromKeywords(List<IToken> tokens) {
        List<String> result = new ArrayList<>();
        // Only keyword tokens are used; stop words are filtered against the plain text list only,
        // not against a programming language.
        tokens.stream().filter(ETokenType.ETokenClass.KEYWORD::matches)
                .forEach(token -> Collections.addAll(result, preprocessAndFilter(token.getText(), ELanguage.TEXT)));
        return result.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * Extracts the text of the given token and add it to result depending on the token type
     */
    private static void extractContentToList(IToken token, List<String> targetList) {
        // Non-comment, non-literal, non-identifier token classes add nothing.
        switch (token.getType().getTokenClass()) {
            case COMMENT -> {
                // Comment text is stripped of punctuation and split on whitespace before each word
                // is preprocessed, so a comment like "// see foo.bar()" yields separate words.
                List<String> commentTokens = removeBadAndSplit(token.getText());
                for (String commentToken : commentTokens) {
                    // Comment words are checked against both the token's language and the plain
                    // text stop word lists.
                    Collections.addAll(targetList,
                            preprocessAndFilter(commentToken, token.getLanguage(), ELanguage.TEXT));
                }
            }
            case LITERAL -> {
                // Only string-like and class literals carry words; numeric and other literals are
                // skipped.
                if (!RELEVANT_LITERAL_TYPES.contains(token.getType())) {
                    break;
                }
                List<String> tokenCleaned = removeBadAndSplit(token.getText());
                for (String cleanedToken : tokenCleaned) {
                    // Literal words go through preprocessing but no stop word filter.
                    Collections.addAll(targetList, preprocessToken(StringUtils.removeDoubleQuotes(cleanedToken)));
                }
            }
            case IDENTIFIER -> Collections.addAll(targetList, preprocessAndFilter(token.getText(), token.getLanguage()));
            default -> {
            }
        }
    }

    /**
     * Splits the given token into parts at splittable positions, stems all tokens and removes stop words and too small
     * words.
     *
     * @param inputToken The token to preprocess
     * @param languages  The languages to remove in case that they are set in {@link StopWordSet}
     * @return The list of preprocessed and filtered (stop words) tokens.
     * @see #preprocessToken(String)
     */
    private static String[] preprocessAndFilter(@Nullable String inputToken, ELanguage... languages) {
        // The filtered array is sized for the worst case where nothing is a stop word, then
        // trimmed to the count actually kept.
        String[] result = preprocessToken(inputToken);
        String[] filtered = new String[result.length];

        int filteredLength = 0;
        for (String word : result) {
            if (!isStopWord(word, languages)) {
                filtered[filteredLength++] = word;
            }
        }

        return Arrays.copyOf(filtered, filteredLength);
    }

    /**
     * Returns {@code true} iff the given {@link String} is a stop word for any of the given {@link ELanguage}s.
     */
    private static boolean isStopWord(String word, ELanguage... languages) {
        // A word counts as a stop word if any of the given languages lists it; with no languages
        // nothing is filtered.
        for (ELanguage language : languages) {
            if (StopWordSet.shouldIgnore(word, language)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits the given token into parts at splittable positions, stems all tokens and removes too small words.
     * <p>
     * The following operations will the tokens be split around:
     * <ul>
     *     <li> CamelCase or PascalCase words (e.g. startToken -> start, Token , NoTOKENs -> No, TOKENs)
     *     <li> words containing '_' or '.' (e.g. snake_case -> snake, case; phone.number -> phone, number)
     *     <li> Whitespace
     * </ul>
     * <p>
     * Each split part is stemmed with the English stemmer. If the stemmed variant differs from the part, it is added as
     * additional token.
     * <p>
     * The result can contain the unmodified token (besides being lowercased), its split variants and its stemmed variant.
     * <p>
     *
     * @param inputTokenNormalized The token to preprocess
     * @return The list of preprocessed tokens. May be empty for irrelevant tokens.
     */
    @VisibleForTesting
    public static String[] preprocessToken(@Nullable String inputTokenNormalized) {
        if (inputTokenNormalized == null) {
            return new String[0];
        }

        // Underscores and dots become spaces first so that the case patterns below see each part
        // on its own.
        String token = inputTokenNormalized.replace('_', ' ').replace('.', ' ');
        // Splits before an upper-case letter that follows lower-case letters, e.g. "startToken"
        // becomes "start Token".
        token = CAMEL_CASE_PATTERN.matcher(token).replaceAll("$1 $2");
        // Splits before the last capital of a capital run that is followed by lower-case letters,
        // e.g. "XMLParser" becomes "XML Parser".
        token = PASCAL_CASE_PATTERN.matcher(token).replaceAll("$1 $2$3");
        token = token.toLowerCase();
        String[] splitToken = org.apache.commons.lang3.StringUtils.split(token);
        int withDifferentStemming = 0;
        // Layout: split words fill the first half, differing stems are appended after them, and
        // the last slot may hold the joined token; twice the word count is always enough for words
        // plus stems.
        String[] splitTokenWithStemmed = new String[splitToken.length * 2];

        for (int i = 0; i < splitToken.length; i++) {
            String element = splitToken[i];
            String elementStemmed = EStemmer.ENGLISH.stem(element);
            splitTokenWithStemmed[i] = element;

            if (!elementStemmed.equals(element)) {
                splitTokenWithStemmed[splitToken.length + withDifferentStemming] = elementStemmed;
                withDifferentStemming++;
            }
        }

        // The space-joined lowercase form is added only when splitting changed the token, e.g.
        // "startToken" yields "start", "token" and "start token", while "start" yields only
        // "start".
        int addOriginals = inputTokenNormalized.toLowerCase().equals(token) ? 0 : 1;
        // The copy length is one larger than the filled slots when the joined form is added, so
        // the free last slot is the one set below.
        String[] result = Arrays.copyOf(splitTokenWithStemmed, splitToken.length + withDifferentStemming + addOriginals);

        if (addOriginals > 0) {
            result[result.length - 1] = token;
        }

        // Words of two characters or fewer are dropped, including stems and the joined form.
        return CollectionUtils.filterArray(result, word -> word.length() > 2);
    }

    /**
     * Sanitizes the input, removes irrelevant characters and performs a whitespace-based split.
     */
    private static List<String> removeBadAndSplit(String input) {
        return StringUtils.splitToList(removeBadChars(input), "\\s+");
    }

    /**
     * Replaces the {@link #CHARS_TO_REMOVE} with an empty string in the input.
     */
    private static String removeBadChars(String input) {
        // Removed characters are simply left out, so "foo.bar" becomes "foobar" rather than two
        // words.
        StringBuilder result = new StringBuilder(input.length());

        for (char c : input.toCharArray()) {
            if (CHARS_TO_REMOVE.contains(c)) {
                result.append("");
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Adds all relevant string contents near in the {@link ShallowEntity} hierarchy to a (flat) {@link CounterSet}.
     */
    public static CounterSet<String> getContextBagOfWords(TokenElementInfo fileTokenElementInfo,
                                                          OffsetBasedRegion locationWithComment) {
        List<String> contextEntities = Lists.newArrayList();
        Deque<ShallowEntity> worklist = Lists.newLinkedList();

        // Top-level package, import, include and require entities add all their token words; every
        // other top-level entity is only searched further below.
        for (ShallowEntity shallowEntity : fileTokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
            if (RELEVANT_CONTEXT_SUBTYPES.contains(shallowEntity.getSubtype())) {
                for (List<IToken> tokens : shallowEntity.ownTokens()) {
                    contextEntities.addAll(extractContentAsList(tokens));
                }
            } else {
                worklist.add(shallowEntity);
            }
        }

        while (!worklist.isEmpty()) {
            ShallowEntity work = worklist.pop();
            // An entity is kept only if it fully encloses the commented region; children are
            // visited only under enclosing entities, so only the chain of enclosing entities adds
            // names.
            if (work.getStartOffset() > locationWithComment.getStart()
                    || work.getEndOffset() < locationWithComment.getEnd()) {
                continue;
            }

            // Entity names are filtered with the file's language stop words.
            Collections.addAll(contextEntities, preprocessAndFilter(work.getName(), fileTokenElementInfo.getLanguage()));
            worklist.addAll(work.getChildren());
        }

        // A counter set keeps how often each context word occurs.
        return new CounterSet<>(contextEntities);
    }
}
