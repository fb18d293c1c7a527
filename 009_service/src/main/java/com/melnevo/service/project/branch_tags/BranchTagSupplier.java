package com.melnevo.service.project.branch_tags;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps branch names to tags by full regex match. Pairs with an empty tag, an empty regex or an
 * uncompilable regex are dropped silently, so a bad entry never breaks tagging for the other
 * entries.
 */
public class BranchTagSupplier {
    private final List<TagPattern> tagPatterns = new ArrayList<>();

    public BranchTagSupplier(PairList<String, String> branchTagsAndRegexes) {
        for (Pair<String, String> tagAndRegex : branchTagsAndRegexes) {
            String tagName = tagAndRegex.getFirst();
            String regex = tagAndRegex.getSecond();

            if (StringUtils.isEmpty(tagName) || StringUtils.isEmpty(regex)) {
                continue;
            }

            try {
                Pattern compiledPattern = Pattern.compile(regex);
                tagPatterns.add(new TagPattern(tagName, compiledPattern));
            } catch (PatternSyntaxException e) {
                // Skip invalid regex patterns
            }
        }
    }

    /**
     * Gets all tags that match the given branch name.
     *
     * @param branchName the branch name to match against patterns
     * @return a list of tag names that match the branch name (empty list if none match)
     */
    public List<String> getTagsForBranch(String branchName) {
        // Returns a new mutable list on every call, including the empty case, so callers may
        // modify it.
        List<String> matchingTags = new ArrayList<>();

        if (StringUtils.isEmpty(branchName)) {
            return matchingTags;
        }

        for (TagPattern tagPattern : tagPatterns) {
            Matcher matcher = tagPattern.pattern.matcher(branchName);
            // matches() requires the whole branch name to match, not a substring. Tags keep their
            // configured order, and a tag listed twice can appear twice.
            if (matcher.matches()) {
                matchingTags.add(tagPattern.tagName);
            }
        }

        return matchingTags;
    }

    private record TagPattern(String tagName, Pattern pattern) {
    }
}
