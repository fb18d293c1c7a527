/*
 * Holds red and yellow items and derives a vote, a title, a readable description and a Markdown
 * details text from them, with subclasses supplying the wording and the per-item line. The
 * isIgnoreYellowItemsForVoting flag selects one of two modes throughout. When set, yellow items do
 * not affect the vote, and red and yellow are counted and listed separately. When unset, both
 * block the vote and are counted and listed together.
 */
package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.AnnotationOutputDetailsCreator;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used by findings/TGA. A list of red and yellow items. Makes a distinction between items that impact the voting, and those that don't
 */
abstract class VotingInfoWithSeverityLevelsBase<T> implements IVotingInfo {

    private final List<T> redVoteItems;
    private final List<T> yellowVoteItems;
    private final boolean isIgnoreYellowItemsForVoting;

    /**
     * @param isIgnoreYellowItemsForVoting Whether yellow items (e.g. yellow test gaps, non-critical findings) are ignored for voting.
     */
    VotingInfoWithSeverityLevelsBase(List<T> redVoteItems, List<T> yellowVoteItems, boolean isIgnoreYellowItemsForVoting) {
        this.redVoteItems = redVoteItems;
        this.yellowVoteItems = yellowVoteItems;
        this.isIgnoreYellowItemsForVoting = isIgnoreYellowItemsForVoting;
    }

    @Override
    public boolean isPositiveVote() {
        // Red items always veto; yellow items veto only when they are not ignored, e.g. no red
        // items, 2 yellow and the flag unset give a negative vote.
        if (!redVoteItems.isEmpty()) {
            return false;
        }

        return isIgnoreYellowItemsForVoting || yellowVoteItems.isEmpty();
    }

    @Override
    public String getTitle() {
        String description;
        if (isIgnoreYellowItemsForVoting) {
            // An empty prefix is passed and the result capitalized, so a leading "no" becomes
            // "No".
            description = createTitleWithDifferentSeverityLevels("");
        } else {
            description = createTitleWithCombinedSeverityLevels("");
        }
        return StringUtils.capitalize(description);
    }

    @Override
    public String toReadableDescription() {
        String description;
        if (isIgnoreYellowItemsForVoting) {
            description = createTitleWithDifferentSeverityLevels(descriptionPrefix());
        } else {
            description = createTitleWithCombinedSeverityLevels(descriptionPrefix());
        }
        // The no-items text ignores the prefix, so an empty result reads e.g. "No test gaps."
        // without the subclass prefix.
        return description + ".";
    }

    private String createTitleWithDifferentSeverityLevels(String prefix) {
        int redItemsCount = redVoteItems.size();
        int yellowItemsCount = yellowVoteItems.size();

        if (redItemsCount + yellowItemsCount == 0) {
            return noItemsText();
        }

        StringBuilder builder = new StringBuilder(prefix);
        // With yellow items but no red ones the red part still appears, e.g. red 0 and yellow 2
        // give prefix + "no " + pluralized red name + " and 2 " + pluralized yellow name.
        if (redItemsCount == 0) {
            builder.append("no");
        } else {
            builder.append(redItemsCount);
        }

        builder.append(" ").append(StringUtils.pluralize(redItemName(), redItemsCount));

        if (yellowItemsCount > 0) {
            builder.append(" and ").append(yellowItemsCount).append(" ").append(StringUtils.pluralize(yellowItemName(), yellowItemsCount));
        }

        return builder.toString();
    }

    private String createTitleWithCombinedSeverityLevels(String prefix) {
        int itemsCount = redVoteItems.size() + yellowVoteItems.size();

        if (itemsCount == 0) {
            return noItemsText();
        }

        return prefix + itemsCount + " " + StringUtils.pluralize(itemName(), itemsCount);
    }

    @Override
    public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
        // Both branches share one creator, so every item is rendered by createDetailsLine with the
        // same link provider and maxLength.
        AnnotationOutputDetailsCreator<T> annotationOutputDetailsCreator = new AnnotationOutputDetailsCreator<>(itemName(), item -> createDetailsLine(item, linkProvider), maxLength);

        if (this.isIgnoreYellowItemsForVoting) {
            return annotationOutputDetailsCreator
                    .createWithSeparatedItems(this.redVoteItems, this.yellowVoteItems,
                            this.redItemsSectionTitle(), this.yellowItemsSectionTitle());
        } else {
            // Red items precede yellow ones in the combined list.
            List<T> combinedItems = CollectionUtils.concatenateLists(this.redVoteItems, this.yellowVoteItems);
            return annotationOutputDetailsCreator
                    .createWithCombinedItems(combinedItems, toTitle(this.itemName()));
        }
    }

    private static String toTitle(String itemName) {
        // For example "new finding" becomes "Findings" and "test gap" becomes "Test gaps";
        // stripping only affects item names that start with "new ".
        return StringUtils.capitalize(StringUtils.stripPrefix(itemName, "new ") + "s");
    }

    private String noItemsText() {
        // Appends a plain "s", e.g. "No new findings" or "No test gaps".
        return "No " + itemName() + "s";
    }

    protected abstract String createDetailsLine(T item, MelnevoCommitLinkProvider linkProvider);

    protected abstract String itemName();

    protected abstract String redItemName();

    protected abstract String redItemsSectionTitle();

    protected abstract String yellowItemName();

    protected abstract String yellowItemsSectionTitle();

    protected abstract String descriptionPrefix();
}
