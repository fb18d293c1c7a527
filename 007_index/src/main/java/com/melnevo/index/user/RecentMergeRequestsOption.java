/*
 * Stores a per-user option with three flags, each true by default, choosing which merge requests
 * the start page shows by the user's role: author, assignee or reviewer. The static getter reads
 * the option from the user option registry by user name and option id. When nothing is stored, it
 * falls back to a new instance. Validation accepts every value.
 */
package com.melnevo.index.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.core.option.user.UserOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This represents the user-specific option to configure which merge requests are displayed on the start page.
 */
@ExportToTypeScript
@Option(id = RecentMergeRequestsOption.OPTION_ID, name = RecentMergeRequestsOption.OPTION_NAME, type = EOptionType.USER, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class RecentMergeRequestsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option id. */
	public static final String OPTION_ID = "start.perspective.merge.requests";

	/** The option name. */
	public static final String OPTION_NAME = "Start perspective merge request settings";

	/**
	 * The JSON key is written out explicitly, so the stored key is fixed to this string and does
	 * not depend on the field's name.
	 */
	@JsonProperty("showMergeRequestsWhereAuthor")
	@OptionFieldDescription(name = "Show merge requests where I am author/creator")
	public boolean showMergeRequestsWhereAuthor = true;

	@JsonProperty("showMergeRequestsWhereAssignee")
	@OptionFieldDescription(name = "Show merge requests where I am assignee")
	public boolean showMergeRequestsWhereAssignee = true;

	@JsonProperty("showMergeRequestsWhereReviewer")
	@OptionFieldDescription(name = "Show merge requests where I am a reviewer")
	public boolean showMergeRequestsWhereReviewer = true;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// No check is made here, so null is returned for every combination of the three flags.
		return null;
	}

	/**
	 * Returns a recent merge requests option record.
	 * 
	 * @param userOptionIndex The user option index.
	 * @param userName        The user name.
	 * @return A recent merge requests option.
	 */
	public static RecentMergeRequestsOption getRecentMergeRequestsOption(UserOptionIndex userOptionIndex,
			String userName) throws StorageException {
		// The null third argument and the userOptionIndex are passed through unchanged; how the
		// lookup uses them is decided inside the registry.
		RecentMergeRequestsOption recentMergeRequestsOption = UserOptionRegistry.getInstance().getOption(userName,
				RecentMergeRequestsOption.OPTION_ID, null, RecentMergeRequestsOption.class, userOptionIndex);

		// A user with no stored option gets a fresh instance, so callers never receive null and
		// see all three flags as true.
		if (recentMergeRequestsOption == null) {
			return new RecentMergeRequestsOption();
		}

		return recentMergeRequestsOption;
	}

}
