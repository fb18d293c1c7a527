package com.melnevo.service.findings.options;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.Comparator;
import java.util.Random;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The supported finding list sort orders.
 */
public enum ESortProperty {
	/**
	 * The detailed finding message.
	 */
	MESSAGE {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparing(DetachedFinding::getMessage);
		}
	},

	/**
	 * The finding assessment.
	 */
	ASSESSMENT {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparing(DetachedFinding::getAssessment);
		}
	},

	/**
	 * The uniform path.
	 */
	UNIFORMPATH {
		// Delegates to the tracked-finding comparator; the ordering comes from that class, not
		// from this enum.
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			TrackedFinding.TrackedFindingComparator trackedFindingComparator =
					new TrackedFinding.TrackedFindingComparator();
			return trackedFindingComparator::compare;
		}
	},

	/**
	 * The qualified group name.
	 */
	GROUP {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			// The type id breaks ties between findings in the same group, so they do not stay in
			// arbitrary order.
			return Comparator.comparing(ExtendedTrackedFinding::getQualifiedGroupName)
					.thenComparing(ExtendedTrackedFinding::getTypeId);
		}
	},

	/**
	 * The birth commit info, sorted on timestamp.
	 */
	BIRTH {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparing(TrackedFinding::getBirthCommit);
		}
	},

	/**
	 * The work items/tasks associated with this findings.
	 */
	TASKS {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparing(ExtendedTrackedFinding::getNumberOfTasks);
		}
	},

	/**
	 * Random order.
	 */
	RANDOM {
		// Each comparator instance has its own Random, so every sort gets a fresh order.
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			Random random = new Random();
			// The result ignores the compared findings and never returns 0, so the comparator is
			// neither consistent nor symmetric. Sorts that detect contract violations may throw
			// with it.
			return (o1, o2) -> {
				if (random.nextBoolean()) {
					return 1;
				}
				return -1;
			};
		}
	};

	/**
	 * Create a comparator matching the property.
	 */
	public abstract Comparator<ExtendedTrackedFinding> createComparator();
}
