/*
 * An uploaded review record: a commit descriptor plus the reviewing user, the reviewed uniform
 * path as a string and the status that was set. ElementReviewChangePersister reads one per commit
 * tree node and derives from it a status, a history entry and a log message fragment.
 */
package com.melnevo.index.reviews;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ElementReviewCommit extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	private final String user;

	private final String uniformPath;

	private final EReviewStatus reviewStatus;

	/**
	 * Null checks are not made here; the persister calls getReviewStatus().getReadableName(), so a
	 * null status fails there.
	 */
	public ElementReviewCommit(CommitDescriptor commit, String user, String uniformPath, EReviewStatus reviewStatus) {
		super(commit);

		this.user = user;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	public String getUser() {
		return user;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public EReviewStatus getReviewStatus() {
		return reviewStatus;
	}

	/**
	 * Each status carries the label used in review log messages and a traffic light color.
	 */
	@IndexValueClass(containedInBackup = true)
	@ExportToTypeScript
	public enum EReviewStatus {
		DONE("Done", ETrafficLightColor.GREEN),
		REWORK("In rework", ETrafficLightColor.ORANGE),
		REVIEW("In review", ETrafficLightColor.YELLOW),
		/**
		 * The only status whose color is UNKNOWN.
		 */
		NONE("No review yet", ETrafficLightColor.UNKNOWN),
		UNREVIEWED_CHANGES("Unreviewed changes", ETrafficLightColor.RED);

		private final String readableName;
		private final ETrafficLightColor color;

		EReviewStatus(String readableName, ETrafficLightColor color) {
			this.readableName = readableName;
			this.color = color;
		}

		public String getReadableName() {
			return readableName;
		}

		public ETrafficLightColor getColor() {
			return color;
		}
	}

}
