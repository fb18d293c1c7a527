package com.melnevo.core.ai.reviewagent.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Compares two {@link ReviewAgent} editing versions:
 * <ul>
 *     <li>Identifies differences between two versions.</li>
 * </ul>
 */
@NullMarked
public final class ReviewAgentEditVersionComparison {

    private ReviewAgentEditVersionComparison() {
        // Utility class
    }

    /**
     * Returns the comparison between {@code oldAgent} and {@code newAgent}, or {@code null} if either argument is
     * {@code null}.
     */
    public static @Nullable ReviewAgentDifference getReviewAgentComparison(
            @Nullable ReviewAgent oldAgent, @Nullable ReviewAgent newAgent
    ) {
        if (oldAgent == null || newAgent == null) {
            return null;
        }
        // Rules are compared by prompt text only, so two rules with equal prompts count as the
        // same rule and duplicates collapse in the added/removed lists.
        List<String> oldRules = oldAgent.getReviewRules().stream().map(ReviewRule::prompt).toList();
        List<String> newRules = newAgent.getReviewRules().stream().map(ReviewRule::prompt).toList();
        // Attachments are keyed by type, so at most one attachment per type takes part in the
        // comparison.
        Map<EReviewAgentAttachmentType, ReviewAgentAttachment> oldAttachments = indexByType(oldAgent.getAttachments());
        Map<EReviewAgentAttachmentType, ReviewAgentAttachment> newAttachments = indexByType(newAgent.getAttachments());
        // Added entries come from new minus old and removed entries from old minus new; the
        // argument order in each pair decides which is which.
        return new ReviewAgentDifference(
                computeStringDiff(oldAgent.getName(), newAgent.getName()),
                computeStringDiff(oldAgent.getMainPrompt(), newAgent.getMainPrompt()),
                getAdditionalEntries(newRules, oldRules), getAdditionalEntries(oldRules, newRules),
                getAdditionalTools(newAgent.getTools(), oldAgent.getTools()),
                getAdditionalTools(oldAgent.getTools(), newAgent.getTools()),
                getAttachmentsOnlyIn(newAttachments, oldAttachments),
                getAttachmentsOnlyIn(oldAttachments, newAttachments),
                getAttachmentChanges(oldAttachments, newAttachments),
                areCommonAttachmentsReordered(oldAgent.getAttachments(), newAgent.getAttachments())
        );
    }

    /**
     * Returns a diff of two strings. Calculated with {@link StringUtils#indexOfDifference(CharSequence, CharSequence)}
     * and {@link StringUtils#difference(String, String)}.
     *
     * @return Array with three entries: result[0] is common start, result[1] is old = removed, result[2] is new = added
     */
    private static String[] computeStringDiff(String oldString, String newString) {
        String[] stringDiff = new String[3];
        // indexOfDifference returns -1 for equal strings, so the common prefix stays empty then
        // and both difference parts are empty.
        int endIndex = StringUtils.indexOfDifference(oldString, newString);
        if (endIndex > 0) {
            stringDiff[0] = oldString.substring(0, endIndex);
        } else {
            stringDiff[0] = "";
        }
        // difference returns the tail of its second argument from the first differing index. For
        // "abcX" old and "abcYZ" new, result is "abc", removed "X", added "YZ".
        stringDiff[1] = StringUtils.difference(newString, oldString);
        stringDiff[2] = StringUtils.difference(oldString, newString);

        return stringDiff;
    }

    /**
     * Returns the entries of first which are not contained in second.
     */
    private static <T> List<T> getAdditionalEntries(List<T> first, List<T> second) {
        // A hash set keeps the lookup constant per entry; entries repeated in first are all kept
        // if absent from second.
        Set<T> secondEntries = new HashSet<>(second);
        return first.stream().filter(entry -> !secondEntries.contains(entry)).toList();
    }

    /**
     * Returns the tools, which are contained in first but not in second.
     */
    private static Set<EReviewAgentTool> getAdditionalTools(Set<EReviewAgentTool> first, Set<EReviewAgentTool> second) {
        // EnumSet keeps the result in enum declaration order, whatever order the input sets had.
        Set<EReviewAgentTool> additionalTools = EnumSet.noneOf(EReviewAgentTool.class);
        additionalTools.addAll(first);
        additionalTools.removeAll(second);
        return additionalTools;
    }

    /**
     * Indexes a list of attachments by their {@link ReviewAgentAttachment#type()}.
     */
    private static Map<EReviewAgentAttachmentType, ReviewAgentAttachment> indexByType(
            List<ReviewAgentAttachment> attachments
    ) {
        // LinkedHashMap keeps the first-seen position of each type, which later result lists
        // follow.
        Map<EReviewAgentAttachmentType, ReviewAgentAttachment> attachmentsByType = new LinkedHashMap<>();
        for (ReviewAgentAttachment attachment : attachments) {
            // A later attachment of the same type replaces an earlier one
            attachmentsByType.put(attachment.type(), attachment);
        }
        return attachmentsByType;
    }

    /**
     * Returns the attachments belonging to types that are present in {@code attachments} but not in {@code otherAttachments}.
     */
    private static List<ReviewAgentAttachment> getAttachmentsOnlyIn(
            Map<EReviewAgentAttachmentType, ReviewAgentAttachment> attachments,
            Map<EReviewAgentAttachmentType, ReviewAgentAttachment> otherAttachments
    ) {
        return attachments.values().stream().filter(attachment -> !otherAttachments.containsKey(attachment.type()))
                .toList();
    }

    /**
     * Returns the attachment types present in both versions whose content changed, together with their changed options.
     */
    private static List<ReviewAgentAttachmentChange> getAttachmentChanges(
            Map<EReviewAgentAttachmentType, ReviewAgentAttachment> oldAttachments,
            Map<EReviewAgentAttachmentType, ReviewAgentAttachment> newAttachments
    ) {
        List<ReviewAgentAttachmentChange> changes = new ArrayList<>();
        // Iterating the new map orders the changes by the new version's attachment order.
        for (ReviewAgentAttachment newAttachment : newAttachments.values()) {
            ReviewAgentAttachment oldAttachment = oldAttachments.get(newAttachment.type());
            if (oldAttachment == null) {
                continue;
            }
            ReviewAgentAttachmentChange change = new ReviewAgentAttachmentChange(newAttachment.type(),
                    oldAttachment.name(), newAttachment.name(), getOptionChanges(oldAttachment, newAttachment)
            );
            // Attachments whose name and options are unchanged are left out.
            if (change.hasChanges()) {
                changes.add(change);
            }
        }
        return changes;
    }

    /**
     * Returns the options belonging to the attachment type, for which old and new version differ.
     */
    private static List<ReviewAgentAttachmentOptionChange> getOptionChanges(
            ReviewAgentAttachment oldAttachment,
            ReviewAgentAttachment newAttachment
    ) {
        List<ReviewAgentAttachmentOptionChange> changes = new ArrayList<>();
        for (EReviewAgentAttachmentOption option : EReviewAgentAttachmentOption.values()) {
            // Only options owned by this attachment's type are compared; both attachments share
            // that type because they were matched by it.
            if (option.getOwningType() == newAttachment.type()) {
                String oldValue = option.resolveValue(oldAttachment);
                String newValue = option.resolveValue(newAttachment);
                // resolveValue must not return null here, or equals would throw.
                if (!oldValue.equals(newValue)) {
                    changes.add(new ReviewAgentAttachmentOptionChange(option, oldValue, newValue));
                }
            }
        }
        return changes;
    }

    /**
     * Returns whether the attachments, which are present in both versions, appear in different orders.
     */
    private static boolean areCommonAttachmentsReordered(
            List<ReviewAgentAttachment> oldAttachments,
            List<ReviewAgentAttachment> newAttachments
    ) {
        Set<EReviewAgentAttachmentType> newTypes = indexByType(newAttachments).keySet();
        Set<EReviewAgentAttachmentType> oldTypes = indexByType(oldAttachments).keySet();
        // Only types present in both versions are compared, so additions and removals alone never
        // count as reordering. Old [A,B,C] and new [B,A] compare [A,B] with [B,A] and report true.
        return !commonTypesInOrder(oldAttachments, newTypes).equals(commonTypesInOrder(newAttachments, oldTypes));
    }

    /**
     * Returns the types of the attachments, which are also contained in {@code otherTypes}, in the order of the list.
     */
    private static List<EReviewAgentAttachmentType> commonTypesInOrder(
            List<ReviewAgentAttachment> attachments,
            Set<EReviewAgentAttachmentType> otherTypes
    ) {
        // Duplicate types in the list stay in the sequence, unlike in the indexed map.
        return attachments.stream().map(ReviewAgentAttachment::type).filter(otherTypes::contains).toList();
    }
}
