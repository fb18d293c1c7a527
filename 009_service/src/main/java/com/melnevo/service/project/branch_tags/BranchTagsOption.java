/*
 * Stores a project-level list of tag-name and regex pairs used to mark branches by name,
 * registered as an option and included in backups. Validation checks every pair and reports all
 * failures at once. getBranchTagSupplier hands the raw pairs to a BranchTagSupplier, which does
 * the matching. The static lookup reads the stored option for a project and falls back to an empty
 * option when none is stored.
 */
package com.melnevo.service.project.branch_tags;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionParameterType;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionParameterType;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@Option(id = BranchTagsOption.OPTION_ID, name = BranchTagsOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.OTHER, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class BranchTagsOption implements IOption {
    public static final String OPTION_ID = "branch.tags";
    public static final String OPTION_NAME = "Branch Tags";

    private static final long serialVersionUID = 1L;

    @JsonProperty("branchTags")
    @OptionFieldDescription(name = "This option allows you to highlight special branches based on their name.",
            description = "The left side of the mapping represents a tag that will be shown in the branch selector next to the branch name. The right side is a regex describing the branch names that should receive this tag.")
    @OptionParameterType(EOptionParameterType.PAIRLIST_STRING_STRING)
    public PairList<String, String> branchTags = new PairList<>();

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
        // Valid pairs yield null and are dropped, so two bad pairs out of five give two messages
        // separated by a newline.
        String validationResult = branchTags.stream().map(BranchTagsOption::validatePair).filter(Objects::nonNull).collect(Collectors.joining("\n"));
        // An empty join, from an empty list or from pairs that are all valid, is reported as null
        // instead of an empty string.
        return StringUtils.isEmpty(validationResult) ? null : validationResult;
    }

    /**
     * Checks run in the order name, regex, compile, and only the first failure of each pair is
     * reported.
     */
    private static String validatePair(Pair<String, String> pair) {
        String tagName = pair.getFirst();
        String regex = pair.getSecond();

        if (StringUtils.isEmpty(tagName)) {
            return "Branch tag name cannot be empty";
        }

        if (StringUtils.isEmpty(regex)) {
            return "Branch regex pattern cannot be empty";
        }

        try {
            // The regex is compiled here only to test its syntax; the pattern is discarded, and
            // BranchTagSupplier compiles it again.
            Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            return String.format("Invalid regex pattern for tag '%s': %s", tagName, e.getMessage());
        }
        return null;
    }

    /**
     * Builds a new supplier on each call, which compiles the regexes again.
     */
    public BranchTagSupplier getBranchTagSupplier() {
        return new BranchTagSupplier(branchTags);
    }

    public static BranchTagsOption getBranchTagsOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
        BranchTagsOption option = ProjectOptionRegistry.getInstance().getOption("<p>", OPTION_ID, null, BranchTagsOption.class, projectOptionIndex);
        return option != null ? option : new BranchTagsOption();
    }
}
