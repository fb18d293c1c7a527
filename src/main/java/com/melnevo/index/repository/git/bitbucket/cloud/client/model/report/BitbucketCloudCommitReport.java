package com.melnevo.index.repository.git.bitbucket.cloud.client.model.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * JSON model of a Bitbucket Cloud commit report (Code Insights); the fields map to the snake_case keys of the
 * reports API. Annotations are posted to a report separately.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BitbucketCloudCommitReport {

	@JsonProperty("title")
	private String title;

	@JsonProperty("details")
	private String details;

	@JsonProperty("external_id")
	private String externalId;

	@JsonProperty("reporter")
	private String reporter;

	@JsonProperty("link")
	private String link;

	@JsonProperty("logo_url")
	private String logoUrl;

	@JsonProperty("report_type")
	private EBitBucketCloudReportType reportType;

	@JsonProperty("result")
	private EBitbucketCloudReportState reportState;

	@JsonProperty("data")
	private List<ReportData> data;

	/** Sets the title shown for the report. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Sets the summary text of the report. */
	public void setDetails(String details) {
		this.details = details;
	}

	/** Sets the id by which the report tool identifies the report. */
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	/** Sets the name of the tool that created the report. */
	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	/** Sets the link to the report in the tool that created it. */
	public void setLink(String link) {
		this.link = link;
	}

	/** Sets the URL of the logo shown beside the report. */
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	/** Sets the kind of report. */
	public void setReportType(EBitBucketCloudReportType reportType) {
		this.reportType = reportType;
	}

	/** Sets the overall result of the report. */
	public void setReportState(EBitbucketCloudReportState reportState) {
		this.reportState = reportState;
	}

	/** Sets the key figures shown in the report. */
	public void setData(List<ReportData> data) {
		this.data = data;
	}

	/** The overall result of a commit report. */
	public enum EBitbucketCloudReportState {
		PASSED, FAILED, PENDING
	}

	/** The kind of a commit report. */
	public enum EBitBucketCloudReportType {
		SECURITY, COVERAGE, TEST, BUG
	}

	/**
	 * One key figure of a report: a title, the type of its value (e.g. {@code NUMBER}, {@code TEXT},
	 * {@code BOOLEAN}) and the value.
	 */
	public record ReportData(@JsonProperty("title") String title, @JsonProperty("type") String type,
			@JsonProperty("value") Object value) {
	}
}
