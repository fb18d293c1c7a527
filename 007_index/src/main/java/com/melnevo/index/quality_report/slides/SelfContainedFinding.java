/*
 * Turns a tracked finding and the formatted code of its element into one serializable value. The
 * static from method is the entry point. It copies the finding's id, timestamp, commits, message
 * and assessment, builds a FindingContent from the element info, and reduces the finding's
 * location to a FindingLocation. The shared property-name constants tie each field to its matching
 * creator parameter, so Jackson can rebuild the same object from the JSON it writes.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.FormattedTokenElementInfo;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A finding bundled with the formatted code content of its element. */
@IndexValueClass(containedInBackup = true)
public class SelfContainedFinding implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String ID_PROPERTY = "id";
	private static final String ANALYSIS_TIMESTAMP_PROPERTY = "analysisTimestamp";
	private static final String BIRTH_COMMIT_PROPERTY = "birthCommit";
	private static final String DEATH_PROPERTY = "death";
	/**
	 * Unlike the other property names this one is public, so other classes can name the JSON key
	 * of the content without repeating the string.
	 */
	public static final String CONTENT_PROPERTY = "content";
	private static final String LOCATION_PROPERTY = "location";
	private static final String MESSAGE_PROPERTY = "message";

	private static final String ASSESSMENT_PROPERTY = "assessment";

	@JsonProperty(ID_PROPERTY)
	private final String id;
	@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY)
	private final long analysisTimestamp;
	@JsonProperty(BIRTH_COMMIT_PROPERTY)
	private final CommitDescriptor birthCommit;
	@JsonProperty(DEATH_PROPERTY)
	private final @Nullable CommitDescriptor death;
	@JsonProperty(CONTENT_PROPERTY)
	private final FindingContent content;
	@JsonProperty(LOCATION_PROPERTY)
	private final FindingLocation location;
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;
	@JsonProperty(ASSESSMENT_PROPERTY)
	private final @Nullable ETrafficLightColor assessment;

	/**
	 * The creator is private, so besides Jackson only from builds instances. The parameter
	 * deathCommit is stored in the field death and written under the key "death"; each parameter's
	 * key has to match its field's key for a round trip to restore the same values.
	 */
	@JsonCreator
	private SelfContainedFinding(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY) long analysisTimestamp,
			@JsonProperty(BIRTH_COMMIT_PROPERTY) CommitDescriptor birthCommit,
			@JsonProperty(DEATH_PROPERTY) CommitDescriptor deathCommit,
			@JsonProperty(CONTENT_PROPERTY) FindingContent content,
			@JsonProperty(LOCATION_PROPERTY) FindingLocation location,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(ASSESSMENT_PROPERTY) ETrafficLightColor assessment) {
		this.id = id;
		this.analysisTimestamp = analysisTimestamp;
		this.birthCommit = birthCommit;
		this.death = deathCommit;
		this.content = content;
		this.location = location;
		this.message = message;
		this.assessment = assessment;
	}

	/**
	 * Returns null when the finding's location was not a text region, so callers must not unbox it
	 * to int without checking.
	 */
	public Integer getRawStartLine() {
		return location.rawStartLine;
	}

	public Integer getRawEndLine() {
		return location.rawEndLine;
	}

	/**
	 * The finding supplies the metadata and the element info supplies the code; both must be
	 * non-null because their methods are called directly.
	 */
	public static SelfContainedFinding from(TrackedFinding finding, FormattedTokenElementInfo elementInfo) {
		FindingContent content = new FindingContent(elementInfo);
		FindingLocation location = FindingLocation.forElementLocation(finding.getLocation());
		return new SelfContainedFinding(finding.getId(), finding.getAnalysisTimestamp(), finding.getBirthCommit(),
				finding.getDeathCommit(), content, location, finding.getMessage(), finding.getAssessment());
	}

	/**
	 * Holds the element's code text together with per-token style indices and the style table, as
	 * taken from the element info.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class FindingContent implements Serializable {
		private static final long serialVersionUID = 1L;
		private static final String LANGUAGE_PROPERTY = "language";
		private static final String TEXT_PROPERTY = "text";
		private static final String TOKENS_PROPERTY = "tokens";
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String STYLES_PROPERTY = "styles";

		@JsonProperty(LANGUAGE_PROPERTY)
		private final String language;
		@JsonProperty(TEXT_PROPERTY)
		private final String text;
		@JsonProperty(TOKENS_PROPERTY)
		private final List<Integer> tokens;
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;
		@JsonProperty(STYLES_PROPERTY)
		private final List<FormattedTokenElementInfo.TokenStyle> styles;

		/**
		 * Private so that outside code builds content only from element info, while Jackson can
		 * still restore all five values.
		 */
		@JsonCreator
		private FindingContent(@JsonProperty(LANGUAGE_PROPERTY) String language,
				@JsonProperty(TEXT_PROPERTY) String text, @JsonProperty(TOKENS_PROPERTY) List<Integer> tokens,
				@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(STYLES_PROPERTY) List<FormattedTokenElementInfo.TokenStyle> styles) {
			this.language = language;
			this.text = text;
			this.tokens = tokens;
			this.uniformPath = uniformPath;
			this.styles = styles;
		}

		/**
		 * The language is stored as the enum constant's name, a plain string, so the JSON holds
		 * text rather than an enum; the tokens list comes from the element's token style indices.
		 */
		public FindingContent(FormattedTokenElementInfo elementInfo) {
			this(elementInfo.getLanguage().name(), elementInfo.getText(), elementInfo.getTokenStyleIndices(),
					elementInfo.getUniformPath(), elementInfo.getStyles());
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Private and only built by forElementLocation or by Jackson, so its nullable line fields are
	 * reachable from outside only through the getters of the enclosing finding.
	 */
	@IndexValueClass(containedInBackup = true)
	private static class FindingLocation implements Serializable {
		private static final long serialVersionUID = 1L;
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String RAW_START_LINE_PROPERTY = "rawStartLine";
		private static final String RAW_END_LINE_PROPERTY = "rawEndLine";

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;
		@JsonProperty(RAW_START_LINE_PROPERTY)
		private final @Nullable Integer rawStartLine;
		@JsonProperty(RAW_END_LINE_PROPERTY)
		private final @Nullable Integer rawEndLine;

		@JsonCreator
		private FindingLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(RAW_START_LINE_PROPERTY) @Nullable Integer rawStartLine,
				@JsonProperty(RAW_END_LINE_PROPERTY) @Nullable Integer rawEndLine) {
			this.uniformPath = uniformPath;
			this.rawStartLine = rawStartLine;
			this.rawEndLine = rawEndLine;
		}

		/** Line information is only available for text region locations. */
		private static FindingLocation forElementLocation(ElementLocation location) {
			Integer rawStartLine = null;
			Integer rawEndLine = null;
			// For a text region both raw lines are copied; any other location kind leaves both
			// null.
			if (location instanceof TextRegionLocation) {
				rawStartLine = ((TextRegionLocation) location).getRawStartLine();
				rawEndLine = ((TextRegionLocation) location).getRawEndLine();
			}
			// The uniform path is copied for every location kind, so it is present even when both
			// line numbers are null.
			return new FindingLocation(location.getUniformPath(), rawStartLine, rawEndLine);
		}
	}

}
