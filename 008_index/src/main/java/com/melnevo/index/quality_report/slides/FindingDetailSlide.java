package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Slide that shows the details of a single finding.
 */
@IndexValueClass(containedInBackup = true)
public class FindingDetailSlide
		extends ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	/**
	 * Part of the serialized form; these slides are stored in backups, so changing this value
	 * breaks reading previously saved instances.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	/**
	 * Writes directly into the parameter object, replacing the path the finding id is resolved
	 * against.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Parameters for a {@link FindingDetailSlide}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Project, Branch and Path of the finding to show.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/**
		 * ID of the finding that should be shown. Can be copied on the finding details view.
		 */
		@JsonProperty("findingId")
		@SlideParameter(formattedName = "Finding ID", type = ESlideOptionType.SINGLE_FINDING, inputHint = "Can be copied on finding details view")
		private @Nullable String findingId;

		/**
		 * Title that should be used for the slide.
		 */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/**
		 * Code font size.
		 */
		@SlideParameter(formattedName = "Code font size", type = ESlideOptionType.SIZE)
		@JsonProperty("codeFontSize")
		private int codeFontSize;

		/**
		 * Code render mode.
		 */
		@SlideParameter(formattedName = "Overflow mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		@JsonProperty("codeRenderMode")
		private ECodeRenderOption codeRenderMode;

		/**
		 * Whether to show commit infos for the proper introduction or removal of the finding instead of infos for the
		 * last and first known occurrence.
		 */
		@SlideParameter(formattedName = "Show introduction/removal commit", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalCommit")
		private boolean showIntroOrRemovalCommit;

		/**
		 * Whether to show a diff between the last and first known occurrence of the finding instead of the regular content
		 * of the last occurrence of the finding.
		 */
		@SlideParameter(formattedName = "Show introduction/removal diff", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalDiff")
		private boolean showIntroOrRemovalDiff;

		/**
		 * Set if the report output should also include the diff/history of another clone of this clone if this is a clone.
		 */
		@JsonProperty("siblingInfo")
		@SlideParameter(formattedName = "Compare with", type = ESlideOptionType.CLONE_SIBLING)
		private @Nullable SiblingInfo siblingInfo;

		/**
		 * Optional custom bounds of the code range to show
		 */
		@SlideParameter(formattedName = "Code range", type = ESlideOptionType.CODE_RANGE)
		@JsonProperty("codeRange")
		private @Nullable CodeRange codeRange;

		/**
		 * Comments that should be shown on the slide
		 */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<ISlideComment> comments;

		/**
		 * With no path set the slide references no project; otherwise exactly the one project of
		 * the path.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		/**
		 * Get the ID of the finding to show. See {@link #findingId}.
		 */
		public @Nullable String getFindingId() {
			return findingId;
		}

		/**
		 * Get the ProjectBranchPath of the finding to show. See {@link #findingId}.
		 */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public int getCodeFontSize() {
			return codeFontSize;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Named without the usual "get" prefix, so bean-style tooling will not treat it as a
		 * property accessor.
		 */
		public boolean showIntroOrRemovalDiff() {
			return showIntroOrRemovalDiff;
		}

		/** Returns the custom code range to show, or an empty one if none is set. */
		public CodeRange getCodeRange() {
			if (codeRange == null) {
				return new CodeRange("", "");
			}
			return codeRange;
		}

		public @Nullable SiblingInfo getSiblingInfo() {
			return siblingInfo;
		}

		/**
		 * Get the unique id of a sibling that can be shown in the same view in addition, or <code>null</code>.
		 */
		public String getSiblingId() {
			if (siblingInfo == null) {
				return null;
			}
			return siblingInfo.getSiblingId();
		}

		public List<ISlideComment> getComments() {
			return comments;
		}
	}

	/** Render data for a {@link FindingDetailSlide}. */
	@IndexValueClass(containedInBackup = true)
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The finding.
		 */
		@JsonProperty("finding")
		private @Nullable SelfContainedFinding finding;

		/**
		 * These name constants repeat the literal names used in the JsonProperty annotations;
		 * renaming one side without the other splits the field's stored name from the constant.
		 */
		private static final String PROPERTY_FINDING = "finding";

		/**
		 * The diff part when a diff between the introduction and last occurrence of the finding is shown.
		 */
		@JsonProperty("diffInfo")
		private @Nullable DiffInfo diffInfo;

		private static final String PROPERTY_DIFF_INFO = "diffInfo";

		/**
		 * The log part of the finding, if any.
		 */
		@JsonProperty("logEntry")
		private @Nullable WrappedLogEntry logEntry;

		private static final String PROPERTY_LOG_ENTRY = "logEntry";

		/**
		 * The end commit of relevant data considered for the report.
		 */
		@JsonProperty("reportEndCommit")
		private CommitDescriptor reportEndCommit;

		private static final String PROPERTY_REPORT_END_COMMIT = "reportEndCommit";

		/**
		 * The code range (first and last line) shown. Maybe <code>null</code>.
		 */
		@JsonProperty("codeRange")
		private @Nullable CodeRange codeRange;

		private static final String PROPERTY_CODE_RANGE = "codeRange";

		/**
		 * The unique id of a second clone (out of the same clone group) that should be shown.
		 */
		@JsonProperty("siblingFinding")
		private final @Nullable String siblingFinding;

		private static final String PROPERTY_SIBLING_FINDING = "siblingFinding";

		/**
		 * Comments provided for this slide
		 */
		@JsonProperty("comments")
		private List<SlideCommentRenderData> comments;

		private static final String PROPERTY_COMMENTS = "comments";

		/**
		 * Constructor.
		 */
		@JsonCreator
		public FindingDetailSlideResult(
				@JsonProperty("finding") @Nullable SelfContainedFinding finding,
				@JsonProperty("logEntry") @Nullable WrappedLogEntry logEntry,
				@JsonProperty("reportEndCommit") CommitDescriptor reportEndCommit,
				@JsonProperty("siblingFinding") @Nullable String siblingFindingId,
				@JsonProperty("codeRange") @Nullable CodeRange codeRange,
				@JsonProperty("diffInfo") @Nullable DiffInfo diffInfo,
				@JsonProperty("comments") @Nullable List<SlideCommentRenderData> comments) {
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
			this.codeRange = codeRange;
			this.diffInfo = diffInfo;
			// The constructor parameter is named siblingFindingId, but it is stored under the JSON
			// name "siblingFinding".
			this.siblingFinding = siblingFindingId;
			// Comments may be null here, because the parameter is nullable and is stored without a
			// default.
			this.comments = comments;
		}

	}

	/**
	 * The first and last line number of the code range to show in the parent slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class CodeRange implements Serializable {

		/**
		 * Serialized as part of the slide parameters in backups; keep this value stable.
		 */
		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_START = "startLine";
		private static final String PROPERTY_END = "endLine";

		/**
		 * Both bounds are kept as strings, and empty means unset, which matches the placeholder
		 * built by getCodeRange.
		 */
		@JsonProperty(PROPERTY_START)
		private String startLine = "";

		@JsonProperty(PROPERTY_END)
		private String endLine = "";

		/**
		 * Constructor.
		 */
		@JsonCreator
		public CodeRange(@JsonProperty(PROPERTY_START) String startLine,
				@JsonProperty(PROPERTY_END) String endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		public String getStartLine() {
			return startLine;
		}

		public String getEndLine() {
			return endLine;
		}
	}

	/**
	 * Exported to TypeScript, so renaming a constant or its label also changes the client-side
	 * type.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	private enum ECodeRenderOption {
		WITH_SCROLLBARS("Scrollbars"),
		BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		/**
		 * The label is serialized with the enum so the UI can show the option text.
		 */
		@JsonProperty("uiLabel")
		private String uiLabel;

		ECodeRenderOption(String uiLabel) {
			this.uiLabel = uiLabel;
		}
	}

	/**
	 * Contains information required to restore the sibling clone of the currently displayed clone from the clone's
	 * unique id, {@link FindingDetailSlideResult#siblingFinding}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SiblingInfo implements Serializable {

		/**
		 * Stored in backups; changing this value breaks reading saved sibling info.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty("siblingId")
		private final String siblingId;

		/**
		 * Written and read only through JSON and Java serialization; no getter is provided.
		 */
		@JsonProperty("originalId")
		private final String originalId;

		/**
		 * Constructor.
		 */
		@JsonCreator
		public SiblingInfo(@JsonProperty("siblingId") String siblingId,
				@JsonProperty("originalId") String originalId) {
			this.siblingId = siblingId;
			this.originalId = originalId;
		}

		/**
		 * Get the unique ID from the sibling finding.
		 */
		public String getSiblingId() {
			return siblingId;
		}
	}
}
