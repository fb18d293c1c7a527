/*
 * Stores a default AI merge request review prompt as an extra top-level property when the stored
 * prompt is absent or empty, then serializes the holder back. JsonSerializationException is
 * wrapped in MigrationException.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/** v61: Sets default prompt if the field `aiMergeRequestReviewPromptTemplate` is missing, `null` or equal to an empty string. */
public class ProjectVersion61AddAiReviewPromptMigration {
	private static final String PROMPT_FIELD_NAME = "aiMergeRequestReviewPromptTemplate";
	/**
	 * The concatenated fragments join with no added separators, so each fragment carries its own
	 * spaces. Bracketed tokens such as [melnevo.merge-request.title] are written into the template
	 * as literal text.
	 */
	private static final String DEFAULT_PROMPT =
			"You are a senior software engineer. Perform a review of the following code changes [melnevo" +
					".merge-request.changes]. These changes are contained in the merge request [melnevo" +
					".merge-request.title] and implement the ticket [melnevo.merge-request.issue.title]. Most " +
					"relevant to your review are the following review criteria: Functional suitability to the ticket," +
					" correctness-related issues, security vulnerabilities. Do not report nit-picks and do not repeat" +
					" the information about the following findings already posted by Melnevo: [melnevo.merge-request.findings.added].";

	@Language("JSON")
	public static @NonNull String migrate(@Language("JSON") String projectConfigurationJson) throws MigrationException {
		try {
			ProjectConfigurationHolder holder =
					JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

			// The key check comes first, so the cast runs only on a value that is present.
			// CCSMAssert.checkedCast expects the stored value to be a String before
			// StringUtils.isEmpty tests it.
			if (!holder.getAdditionalProperties().containsKey(PROMPT_FIELD_NAME) ||
					StringUtils.isEmpty(CCSMAssert.checkedCast(
							holder.getAdditionalProperties().get(PROMPT_FIELD_NAME),
							String.class))) {
				// A prompt that is already non-empty is never overwritten.
				holder.setAdditionalProperty(PROMPT_FIELD_NAME, DEFAULT_PROMPT);
			}

			return JsonUtils.serializeToJSON(holder);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}
}
