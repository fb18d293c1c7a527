/*
 * Serves GET endpoints under api/badges/ that need no login and render SVG badges only from
 * numbers and texts in the query string, without reading any stored data. Each endpoint builds the
 * matching badge creator, calls createBadge, and rethrows an InternalServerErrorException with an
 * endpoint-specific message that keeps the original as its cause. Some endpoints return the SVG as
 * a String and others as a byte array, following the creators' return types.
 */
package com.melnevo.service.badge;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.CommitAlertsBadgeCreator;
import com.melnevo.service.findings.badge.FindingBadgeCreator;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.metrics.badge.MergeRequestMetricBadgeCreator;
import com.melnevo.service.metrics.badge.MergeRequestMetricGroupBadgeCreator;
import com.melnevo.service.requirements_tracing.SpecItemsBadgeCreator;
import com.melnevo.service.testgap.badge.TgaBadgeCreator;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

@Path("api/badges/")
public class StaticBadgeService extends ApiBase {

	/**
	 * Used as both summary and description for the two findings endpoints; the legacy one appends
	 * a note to it.
	 */
	private static final String FINDINGS_BADGE_DESCRIPTION =  "Returns a static findings churn badge as SVG";

	/**
	 * An absent count parameter becomes 0, so a bare request still renders a badge.
	 */
	@GET
	@Path("findings/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = FINDINGS_BADGE_DESCRIPTION, description = FINDINGS_BADGE_DESCRIPTION,
			tags = { "Findings", "Badge" })
	public String getStaticBadge(@QueryParam("added") int addedFindings,
								 @QueryParam("changed") int inChangedCodeFindings,
								 @QueryParam("removed") int removedFindings) {
		try {
			return new FindingBadgeCreator(addedFindings, inChangedCodeFindings, removedFindings,
					false).createBadge();
		} catch (InternalServerErrorException e) {
			// Only InternalServerErrorException is rewrapped; other runtime exceptions from the
			// creator pass through unchanged.
			throw new InternalServerErrorException("Error creating findings badge.", e);
		}
	}

	/**
	 * Despite the "png" path, this produces the same SVG, because it only delegates to
	 * getStaticBadge with the same three counts and error handling.
	 */
	@GET
	@Path("findings/static/png")
	@Produces("image/svg+xml")
	@Deprecated
	@RequiresNoLogin
	@Operation(summary = FINDINGS_BADGE_DESCRIPTION, description = FINDINGS_BADGE_DESCRIPTION + ". Provided for " +
			"backward compatibility.", tags = { "Findings", "Badge" })
	public String getStaticBadgeAsPng(@QueryParam("added") int addedFindings,
									  @QueryParam("changed") int inChangedCodeFindings,
									  @QueryParam("removed") int removedFindings) {
		return this.getStaticBadge(addedFindings, inChangedCodeFindings, removedFindings);
	}

	@GET
	@Path("spec-items/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for changed specification items",
			tags = { "Specification Items", "Badge" })
	public String getStaticRequirementsBadge(@QueryParam("affectedItems") int affectedRequirements) {
		try {
			// The single count comes from the "affectedItems" parameter; it is 0 when that
			// parameter is absent.
			return new SpecItemsBadgeCreator(affectedRequirements).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating requirements badge.", e);
		}
	}

	/**
	 * ratio is 0.0 and the counts are 0 when absent. format has no default and may be null, while
	 * incompleteBuildText defaults to an empty string.
	 */
	@GET
	@Path("test-gap/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for test gaps",
			tags = { "Test Gap Analysis", "Badge" })
	public byte[] getStaticTestGapBadge(
			@QueryParam("ratio") double ratio,
			@QueryParam("testedChurn") int testedChurn,
			@QueryParam("untestedChange") int untestedChange,
			@QueryParam("untestedAddition") int untestedAddition,
			@QueryParam("format") String format,
			@QueryParam("incompleteBuildText") @DefaultValue("") String incompleteBuildText) {
		try {
			return new TgaBadgeCreator(ratio, testedChurn, untestedChange, untestedAddition, format, "",
					incompleteBuildText).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating test gap badge.", e);
		}
	}

	@GET
	@Path("commit-alerts/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for commit alerts", tags = "Badge")
	public String getStaticCommitAlertsBadge(@QueryParam("commitAlerts") int commitAlerts) {
		try {
			return new CommitAlertsBadgeCreator(commitAlerts).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating test gap badge.", e);
		}
	}

	/**
	 * JAX-RS converts the "color" text to an ETrafficLightColor constant; an absent parameter
	 * gives null, and an absent metric or value gives null strings.
	 */
	@GET
	@Path("metric/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for metrics",
			tags = { "Metrics", "External Metrics", "Badge" })
	public byte[] getStaticMetricBadge(@QueryParam("metric") String metricName,
									   @QueryParam("value") String metricResult,
									   @QueryParam("color") ETrafficLightColor assessmentColor,
									   @QueryParam("incompleteBuildText") @DefaultValue("") String incompleteBuildText) {
		try {
			return new MergeRequestMetricBadgeCreator(metricName, metricResult, assessmentColor,
					incompleteBuildText).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating metric badge.", e);
		}
	}

	@GET
	@Path("metric-group/static")
	@Produces("image/svg+xml")
	@RequiresNoLogin
	@Operation(summary = "Returns a static SVG badge for a metric group",
			tags = { "Metrics", "External Metrics", "Badge" })
	public byte[] getStaticMetricGroupBadge(@BeanParam MetricGroupBadgeQueryParams queryParams) {
		try {
			return new MergeRequestMetricGroupBadgeCreator(queryParams).createBadge();
		} catch (InternalServerErrorException e) {
			throw new InternalServerErrorException("Error creating metric badge.", e);
		}
	}

}
