/*
 * Keeps a project-wide map from literal text to per-file occurrence counts up to date from the
 * content delta. Tokens of added or changed files come from the current content index and their
 * counts replace each file's old counts; tokens of deleted files come from the previous revision,
 * since they are gone from the current one, and their counts are subtracted. processFiles collects
 * one counter set per literal per file and passes them to the index with the chosen merge
 * function, while extractLiterals and isIncluded decide which tokens count.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

public class RedundantLiteralIndexUpdater extends ChangeProcessorAnalysisStep {

    /**
     * Each word entry includes surrounding double quotes, so it can only match a token whose text
     * carries those quotes, that is a quoted string literal.
     */
    private static final String[] EXCLUDE_PATTERNS = {

            "\"all\"", "\"allDeprecation\"", "\"allJavadoc\"", "\"assertIdentifier\"",
            "\"boxing\"", "\"cast\"", "\"charConcat\"", "\"conditionAssign\"", "\"constructorName\"",

            "\"dep\"", "\"deprecation\"", "\"discouraged\"", "\"divzero\"",

            "\"empty\"", "\"emptyBlock\"", "\"enumSwitch\"",

            "\"fallthrough\"", "\"fieldHiding\"", "\"finalBound\"", "\"finally\"", "\"forbidden\"",

            "\"hiding\"",

            "\"incomplete\"", "\"indirectStatic\"", "\"intfAnnotation\"", "\"intfNonInherited\"",

            "\"javadoc\"",

            "\"localHiding\"",

            "\"maskedCatchBlocks\"",

            "\"nls\"", "\"noEffectAssign\"", "\"none\"", "\"null\"", "\"nullDereference\"",

            "\"over\"", "\"overrides\"",

            "\"paramAssign\"", "\"path\"", "\"pkgDefaultMethod\"",

            "\"raw\"", "\"rawtypes\"", "\"restriction\"",

            "\"semicolon\"", "\"serial\"", "\"specialParamHiding\"", "\"static\"", "\"staticReceiver\"", "\"super\"",
            "\"suppress\"", "\"synthetic\"", "\"syntheticAccess\"",

            "\"tasks\"",

            "\"typeHiding\"",

            "\"unchecked\"", "\"unnecessaryElse\"", "\"unqualified\"", "\"unused\"", "\"unusedArgument\"",
            "\"unusedImport\"", "\"unusedLabel\"", "\"unusedLocal\"", "\"unusedPrivate\"", "\"unusedThrown\"",

            "\"uselessTypeCheck\"",

            "\"varargsCast\"", "\"warningToken\"",

            // literal with one- or two-digit integer
            "[\"']?\\d{1,2}[\"']?",

            // literals starting with zero
            "0.*",

            // literals containing only whitespace
            "\"\\s*\"",

    };

    private static final PatternList COMPILED_EXCLUDE_PATTERNS = new PatternList();

    static {
        // The patterns are compiled once when the class loads and shared by every call of
        // isExcluded.
        for (String regex : EXCLUDE_PATTERNS) {
            COMPILED_EXCLUDE_PATTERNS.add(Pattern.compile(regex));
        }
    }

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private RedundantLiteralIndex redundantLiteralIndex;

    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    private KeyDelta contentDelta;

    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    private TokenElementIndex contentIndex;

    /**
     * Deleted files no longer exist in the current content index, so their old tokens are read
     * from here to know which counts to subtract.
     */
    @IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
    private TokenElementIndex previousContentIndex;

    @Override
    public void execute() throws StorageException {
        // Example: the index holds "foo" as {a.java:2, b.java:1}; a.java now has it five times,
        // and the merge yields {a.java:5, b.java:1}.
        processFiles(contentIndex.getTokenElements(contentDelta.getAddedOrChangedKeysAsStrings(), true),
                RedundantLiteralIndexUpdater::overwriteFirstWithSecond);

        // Uses each deleted file's last known tokens, so the counts subtracted are those it
        // previously contributed.
        processFiles(previousContentIndex.getTokenElements(contentDelta.getDeletedKeysAsStrings(), true),
                CounterSet::removeSecondFromFirst);

    }

    /**
     * Starts from all of second's counts and adds first's counts only for paths absent from
     * second, so second wins per path: first {a:2, b:1} and second {a:5} give {a:5, b:1}. first
     * itself is changed in place by removeAll.
     */
    private static CounterSet<String> overwriteFirstWithSecond(CounterSet<String> first, CounterSet<String> second) {
        CounterSet<String> merged = new CounterSet<>();
        merged.add(second);
        first.removeAll(second.getKeys());
        merged.add(first);
        return merged;
    }

    private void processFiles(List<TokenElementInfo> tokenElementInfos,
                              BinaryOperator<CounterSet<String>> mergeFunction) throws StorageException {
        PairList<String, CounterSet<String>> literals = new PairList<>();

        // Each file adds one pair per distinct literal, so a literal found in three files appears
        // as three pairs in the list.
        for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
            literals.addAll((new PairList<>(extractLiterals(tokenElementInfo))));
        }

        redundantLiteralIndex.addRedundantLiterals((new PairList<>(literals)), mergeFunction);
    }

    private static Map<String, CounterSet<String>> extractLiterals(TokenElementInfo tokenElementInfo) {
        // Identical texts are grouped and counted, so three tokens reading "foo" become the entry
        // "foo" with count 3.
        Map<String, Long> counts = tokenElementInfo.getTokens().stream()
                .filter(RedundantLiteralIndexUpdater::isIncluded)
                .collect(Collectors.groupingBy(IToken::getText, Collectors.counting()));

        Map<String, CounterSet<String>> literals = new HashMap<>();
        for (Map.Entry<String, Long> count : counts.entrySet()) {
            // Each counter set holds only this file's path; Math.toIntExact throws instead of
            // wrapping if a count exceeds the int range.
            literals.put(count.getKey(), new CounterSet<>(tokenElementInfo.getUniformPath(),
                    Math.toIntExact(count.getValue())));
        }

        return literals;
    }

    private static boolean isIncluded(IToken token) {
        // Tokens outside the literal class are never counted, whatever their text.
        return token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL && !isExcluded(token);
    }

    private static boolean isExcluded(IToken token) {
        // Null, boolean and class literals are dropped by token type before any pattern is tried;
        // all other literals fall through to the regex list.
        if (token.getType() == ETokenType.NULL_LITERAL) {
            return true;
        } else if (token.getType() == ETokenType.BOOLEAN_LITERAL) {
            return true;
        } else if (token.getType() == ETokenType.CLASS_LITERAL) {
            return true;
        } else {
            return COMPILED_EXCLUDE_PATTERNS.matchesAny(token.getText());
        }
    }
}
