/*
 * Holds one annotation of a commit report, either read from JSON by Jackson through the annotated
 * fields and the package-private constructor, or built from an IReviewComment by
 * fromReviewComment. The factory maps the comment's category to an annotation type and its
 * traffic-light assessment to a severity, and copies its location, start line, text and link. The
 * nested enums hold the allowed values and these mapping rules.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class BitbucketCloudCommitReportAnnotation {

	@JsonProperty("uuid")
	private String uuid;

	@JsonProperty("external_id")
	private String externalId;

	@JsonProperty("annotation_type")
	private BitbucketCloudCommitReportAnnotationType annotationType;

	@JsonProperty("path")
	private String path;

	@JsonProperty("line")
	private int line;

	@JsonProperty("summary")
	private String summary;

	@JsonProperty("details")
	private String details;

	@JsonProperty("result")
	private EBitbucketCloudReportAnnotationState result;

	@JsonProperty("link")
	private String link;

	@JsonProperty("severity")
	private EBitbucketCloudReportAnnotationSeverity severity;

	@JsonProperty("created_on")
	private String createdOn;

	@JsonProperty("updated_on")
	private String updatedOn;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public BitbucketCloudCommitReportAnnotationType getAnnotationType() {
		return annotationType;
	}

	/**
	 * Private, so outside the class this value is set only by deserialization through the
	 * annotated field or by fromReviewComment.
	 */
	private void setAnnotationType(BitbucketCloudCommitReportAnnotationType annotationType) {
		this.annotationType = annotationType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * The accessor name differs from the JSON key: the field is read and written under "result".
	 */
	public EBitbucketCloudReportAnnotationState getAnnotationState() {
		return result;
	}

	public void setAnnotationState(EBitbucketCloudReportAnnotationState result) {
		this.result = result;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public EBitbucketCloudReportAnnotationSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(EBitbucketCloudReportAnnotationSeverity severity) {
		this.severity = severity;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(String updatedOn) {
		this.updatedOn = updatedOn;
	}

	/**
	 * fromReviewComment also starts from this constructor, so fields it does not set, such as
	 * uuid, result and the timestamps, stay null.
	 */
	@JsonCreator
	BitbucketCloudCommitReportAnnotation() {
		// used by Jackson
	}

	/**
	 * reviewComment and its location must be non-null, and so must its category and assessment,
	 * because both mapping methods dereference them.
	 */
	public static BitbucketCloudCommitReportAnnotation fromReviewComment(IReviewComment reviewComment) {
		BitbucketCloudCommitReportAnnotation annotation = new BitbucketCloudCommitReportAnnotation();

		annotation.setAnnotationType(
				BitbucketCloudCommitReportAnnotationType.fromReviewCommentCategory(reviewComment.getCategory()));

		annotation.setSeverity(EBitbucketCloudReportAnnotationSeverity.fromTrafficLight(reviewComment.getAssessment()));

		annotation.setPath(reviewComment.getLocation().getUniformPath());
		annotation.setLine(reviewComment.getStartLine());

		String text = reviewComment.getText();
		// Summary and details get two leading spaces
		text = "  " + text;

		annotation.setSummary(text);
		annotation.setDetails(text);

		annotation.setLink(reviewComment.getMelnevoCommitDetailUrl());

		// The external ID is derived from the comment's hash code
		annotation.setExternalId("melnevo-annotation-" + reviewComment.hashCode());

		return annotation;
	}

	@Override
	public String toString() {
		// Prints summary and details in full.
		return "BitbucketCloudCommitReportAnnotation{" +
				"uuid='" + uuid + '\'' +
				", externalId='" + externalId + '\'' +
				", annotationType=" + annotationType +
				", path='" + path + '\'' +
				", line=" + line +
				", summary='" + summary + '\'' +
				", details='" + details + '\'' +
				", result=" + result +
				", link='" + link + '\'' +
				", severity=" + severity +
				", createdOn='" + createdOn + '\'' +
				", updatedOn='" + updatedOn + '\'' +
				'}';
	}

	/** Represents the type of a commit report annotation. */
	public enum BitbucketCloudCommitReportAnnotationType {
		VULNERABILITY, CODE_SMELL, BUG;

		/**
		 * The match is exact and case-sensitive, so "security" or "Style" map to BUG, and
		 * CODE_SMELL is never returned here.
		 */
		public static BitbucketCloudCommitReportAnnotationType fromReviewCommentCategory(String reviewCommentCategory) {
			if (reviewCommentCategory.equals("Security")) {
				return VULNERABILITY;
			}
			return BUG;
		}
	}

	/** Represents the state of a commit report annotation. */
	public enum EBitbucketCloudReportAnnotationState {
		PASSED, FAILED, SKIPPED, PENDING
	}

	/** Represents the severity of a commit report annotation. */
	public enum EBitbucketCloudReportAnnotationSeverity {
		CRITICAL, HIGH, MEDIUM, LOW;

		public static EBitbucketCloudReportAnnotationSeverity fromTrafficLight(
				ETrafficLightColor trafficLightColor
		) {
			// The switch has no default, so it must name every ETrafficLightColor constant to
			// compile; a null color throws NullPointerException. For example, ORANGE gives HIGH
			// and BASELINE gives LOW.
			return switch (trafficLightColor) {
				case RED -> CRITICAL;
				case ORANGE -> HIGH;
				case YELLOW, UNKNOWN -> MEDIUM;
				case GREEN, BASELINE -> LOW;
			};
		}
	}
}
