/*
 * Serves a POST endpoint that turns a critical changes badge configuration into a markdown snippet
 * showing the badge image wrapped in a link. The image URL comes from MelnevoLinkProvider using
 * title, text, color and tooltip. The link target, alt text and hover title are then derived from
 * the same parameters.
 */
package com.melnevo.service.merge_request.critical_change;

import com.melnevo.index.links.MelnevoLinkProvider;
import com.melnevo.service.badge.CriticalChangeBadgeQueryParams;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides the badge preview for the given configuration.
 */
@Path("api/merge-requests/critical-changes")
public class MergeRequestCriticalChangeBadgePreviewService {

	/**
	 * Creates a markdown link which renders the critical changes badge.
	 */
	@POST
	@Operation(summary = "Creates a markdown link which renders the critical changes badge.",
			description = "Creates a markdown link which renders the critical changes badge.",
			tags = "Merge Requests")
	@RequiresNoPermission
	@Path("markdown-badge")
	public String previewCriticalChangeBadgeMarkdown(@RequestBody CriticalChangeBadgeQueryParams queryParams)
			throws StorageException {
		// The image URL is built from a provider rooted at "/" and carries all four display
		// values, so the badge it points to is fully described by this link.
		String badgeImageLink = new MelnevoLinkProvider(
				"/").createStaticCriticalChangeBadgeUrl(queryParams.getBadgeTitle(), queryParams.getBadgeText(),
				queryParams.getBadgeColor(), queryParams.getBadgeTooltip());
		// The generated image link is passed as the alternative target, so the snippet still has a
		// link when no separate badge link is given.
		String badgeTargetLink = StringUtils.isEmptyOrElse(queryParams.getBadgeLink(), badgeImageLink);
		// Brackets in the tooltip are escaped before it becomes alt text, so they cannot close the
		// image's square brackets early; for example "a]b" becomes "a\]b".
		String altText = StringUtils.escapeChars(queryParams.getBadgeTooltip(), Map.of("[", "\\[", "]", "\\]"));
		// Result shape: [![alt](image)](target "tooltip"), with the unescaped tooltip as the
		// link's hover title.
		return "[![%s](%s)](%s \"%s\")".formatted(altText, badgeImageLink, badgeTargetLink,
				queryParams.getBadgeTooltip());
	}

}
