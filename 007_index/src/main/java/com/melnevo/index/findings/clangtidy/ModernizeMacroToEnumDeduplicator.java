package com.melnevo.index.findings.clangtidy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * Detects and filters duplicate "modernize-macro-to-enum" Clang-Tidy findings.
 * <p>
 * This class identifies unwanted pairs of findings that occur on the same line.
 * A pair is considered a duplicate if:
 * <ol>
 *   <li>One finding has a generic message (e.g., "replace macro with enum").</li>
 *   <li>Another finding for the same "modernize-macro-to-enum" rule, on the same line,
 *       provides a specific message about defining an integral constant.</li>
 * </ol>
 * These redundant findings are removed to produce a cleaner report.
 */
public class ModernizeMacroToEnumDeduplicator {

    private static final String CHECK_ID_MODERNIZE_MACRO_TO_ENUM = "modernize-macro-to-enum";

    /**
     * The generic message for a 'modernize-macro-to-enum' finding, which is considered a
     * potential duplicate.
     */
    private static final String GENERIC_MESSAGE = "replace macro with enum";

    /**
     * A unique substring that identifies the specific, detailed message for a
     * 'modernize-macro-to-enum' finding. Its presence on the same line marks the
     * generic finding as a duplicate to be filtered out.
     */
    private static final String DETAILED_MESSAGE_SUBSTRING = "defines an integral constant; prefer an enum instead";

    /**
     * Filters duplicate "modernize-macro-to-enum" findings, keeping only the more
     * detailed ones.
     *
     * @param items The list of items parsed from the Clang-Tidy output.
     * @return A new list containing the filtered results.
     */
    public static List<ClangTidyOutputParser.ClangTidyResultItem> filterDuplicates(List<ClangTidyOutputParser.ClangTidyResultItem> items) {
        if (items.isEmpty()) {
            return Collections.emptyList();
        }

        // 1. Group all 'modernize-macro-to-enum' findings by their line number for quick lookups.
        ListMap<Integer, ClangTidyOutputParser.ClangTidyResultItem> modernizeMacroToEnumFindingsByLineNumber = new ListMap<>();

        for (ClangTidyOutputParser.ClangTidyResultItem item : items) {
            // Only this check's findings are indexed. All other findings pass through unchanged
            // and keep their original order.
            if (CHECK_ID_MODERNIZE_MACRO_TO_ENUM.equals(item.checkId)) {
                int lineNumber = item.lineNumber;
                // Findings are grouped by line number only. The file is compared later in
                // isIgnoredDuplicate, because findings from different files can share a line
                // number.
                modernizeMacroToEnumFindingsByLineNumber.add(lineNumber, item);
            }
        }

        // 2. Filter the original list based on the identified duplicates.
        List<ClangTidyOutputParser.ClangTidyResultItem> filteredResults = new ArrayList<>();

        for (ClangTidyOutputParser.ClangTidyResultItem item : items) {
            if (!CHECK_ID_MODERNIZE_MACRO_TO_ENUM.equals(item.checkId)) {
                filteredResults.add(item);
                continue;
            }

            // This never returns null. A finding of this check is always in its own group, so the
            // list at least contains the item itself.
            var itemsOnSameLine = modernizeMacroToEnumFindingsByLineNumber.getCollectionOrEmpty(item.lineNumber);

            if (!isIgnoredDuplicate(item, itemsOnSameLine)) {
                filteredResults.add(item);
            }
        }

        return filteredResults;
    }

    /**
     * Checks if a given finding should be ignored because it's a duplicate.
     * <p>
     * A finding is ignored only if its message is the generic one, and there is another
     * 'modernize-macro-to-enum' finding in the same file on the same line that has the
     * more detailed message. This ensures the duplicate logic correctly handles cases
     * where only generic findings exist.
     *
     * @param item    The finding to check.
     * @param findingsOnSameLine A List of all other findings on the same line.
     * @return {@code true} if the item should be ignored; {@code false} otherwise.
     */
    private static boolean isIgnoredDuplicate(ClangTidyOutputParser.ClangTidyResultItem item, List<ClangTidyOutputParser.ClangTidyResultItem> findingsOnSameLine) {
        // Only a finding whose whole message equals the generic text can be dropped. Detailed
        // findings, and generic ones with other wording, are always kept.
        if (!GENERIC_MESSAGE.equals(item.message)) {
            return false;
        }

        for (ClangTidyOutputParser.ClangTidyResultItem otherItem : findingsOnSameLine) {
            // A detailed item is a duplicate if it is not the current item, is in the same file,
            // and contains the key phrase in its message.
            if (otherItem == item) {
                continue;
            }
            // sourceFile is assumed to be non-null here, while a null message is allowed on the
            // next line.
            boolean inSameFile = otherItem.sourceFile.equals(item.sourceFile);
            boolean isTargetDetailedMessage = otherItem.message != null && otherItem.message.contains(DETAILED_MESSAGE_SUBSTRING);

            if (inSameFile && isTargetDetailedMessage) {
                return true;
            }
        }

        // If no such detailed duplicate is found on the same line, this is not an
        // ignored duplicate; it should be kept.
        return false;
    }
}
