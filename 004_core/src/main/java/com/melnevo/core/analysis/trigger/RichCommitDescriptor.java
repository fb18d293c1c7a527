package com.melnevo.core.analysis.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A descriptor for a commit given to an analysis project trigger. It contains the actual commit (branch, timestamp) as
 * well as its parent commits. May also include additional hints about other commits that can be used for scheduling
 * purposes.
 */
@IndexValueClass(containedInBackup = true)
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	/**
	 * Hint lists are defensive copies of the constructor arguments; later changes to those
	 * arguments do not reach this descriptor.
	 */
	private static final long serialVersionUID = 1L;

	private final List<CommitDescriptor> schedulingHints = new ArrayList<>();
	private final List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();

	/**
	 * Set only by createHintsOnlyDescriptor; every other constructed descriptor keeps false.
	 */
	private boolean onlyHints = false;

	/** see {@link #setScheduleExternalDataTriggers(boolean)} */
	private boolean scheduleExternalDataTriggers;

	/** Creates a new {@link RichCommitDescriptor} for the given commit along with its parents. */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor,
								List<CommitDescriptor> parentCommits, List<CommitDescriptor> schedulingHints,
								List<CommitDescriptor> schedulingPreAnnouncements) {
		super(commitDescriptor, parentCommits);
		this.schedulingHints.addAll(schedulingHints);
		this.schedulingPreAnnouncements.addAll(schedulingPreAnnouncements);
	}

	/**
	 * Returns an unmodifiable view of the commits on which the requesting commit depends for scheduling. This list is
	 * only a supplementary hint and may be empty.
	 */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/**
	 * Returns the commits announced to be scheduled in advance of this commit.
	 */
	public List<CommitDescriptor> getSchedulingPreAnnouncements() {
		// Returns the internal list itself, so callers can change it, unlike getSchedulingHints.
		return schedulingPreAnnouncements;
	}

	/**
	 * Creates a new {@link RichCommitDescriptor} with the given hints. Most fields are populated with default
	 * values. It can be used in combination with {@link #isOnlyHints(CommitDescriptor)} to schedule
	 * something without having a commit set.
	 */
	public static RichCommitDescriptor createHintsOnlyDescriptor(List<CommitDescriptor> schedulingHints,
																 List<CommitDescriptor> schedulingPreAnnouncements) {
		// Uses an unbranched commit at timestamp 0 and no parents as the placeholder commit; the
		// hints carry the real information.
		RichCommitDescriptor descriptor = new RichCommitDescriptor(
				CommitDescriptor.createUnbranchedDescriptor(0L), Collections.emptyList(),
				schedulingHints, schedulingPreAnnouncements);
		descriptor.onlyHints = true;
		return descriptor;
	}

	/**
	 * Checks whether this {@link RichCommitDescriptor} was created without a specific commit and therefore only contains
	 * hints.
	 */
	public static boolean isOnlyHints(CommitDescriptor descriptor) {
		// False for any other descriptor type, including plain CommitDescriptor and null.
		return descriptor instanceof RichCommitDescriptor
				&& ((RichCommitDescriptor) descriptor).onlyHints;
	}

	/**
	 * Returns false for non-rich descriptors and for null; true only when the flag was set on a
	 * RichCommitDescriptor.
	 */
	public static boolean isScheduleExternalDataTriggers(CommitDescriptor descriptor) {
		return descriptor instanceof RichCommitDescriptor
				&& ((RichCommitDescriptor) descriptor).scheduleExternalDataTriggers;
	}

	/**
	 * @param scheduleExternalDataTriggers
	 *            if {@code true} tells the scheduler to also schedule external data triggers for the current commit.
	 */
	public void setScheduleExternalDataTriggers(boolean scheduleExternalDataTriggers) {
		this.scheduleExternalDataTriggers = scheduleExternalDataTriggers;
	}
}
