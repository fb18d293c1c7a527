package com.melnevo.service.tasks;

import com.melnevo.index.task.Task;

import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enum containing all supported task sorting properties. */
@ExportToTypeScript
public enum ETaskSortProperty {

	/** Sort tasks by their ID. */
	ID {
		@Override
		protected Comparator<Task> createComparator() {
			// Integer.compare avoids the overflow that subtracting two IDs could cause near the
			// int limits.
			return (t1, t2) -> Integer.compare(t1.getId(), t2.getId());
		}
	},

	/** Sort tasks by subject. */
	SUBJECT {
		@Override
		protected Comparator<Task> createComparator() {
			// ObjectUtils.compare orders a null subject before any non-null one, so tasks without
			// a value come first in ascending order.
			return (t1, t2) -> ObjectUtils.compare(t1.getSubject(), t2.getSubject());
		}
	},

	/** Sort tasks by author. */
	AUTHOR {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getAuthor(), t2.getAuthor());
		}
	},

	/** Sort tasks by assignee. */
	ASSIGNEE {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getAssignee(), t2.getAssignee());
		}
	},

	/** Sort tasks by the date they were created. */
	CREATED {
		@Override
		protected Comparator<Task> createComparator() {
			// Long.compare on the epoch values, so older tasks sort first in ascending order.
			return (t1, t2) -> Long.compare(t1.getCreated(), t2.getCreated());
		}
	},

	/** Sort tasks by the date they were updated. */
	UPDATED {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> Long.compare(t1.getUpdated(), t2.getUpdated());
		}
	},

	/** Sort tasks by the user that updated it. */
	UPDATED_BY {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getUpdatedBy(), t2.getUpdatedBy());
		}
	},

	/** Sort tasks by their status. */
	STATUS {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getStatus(), t2.getStatus());
		}
	},

	/** Sort tasks by their resolution. */
	RESOLUTION {
		@Override
		protected Comparator<Task> createComparator() {
			return (t1, t2) -> ObjectUtils.compare(t1.getResolution(), t2.getResolution());
		}
	},

	/** Sort tasks by the count of open, non blacklisted findings linked to them. */
	SUMMARY {
		@Override
		protected Comparator<Task> createComparator() {
			// Casts both tasks to ResolvedTask, so this comparator only works on lists of resolved
			// tasks; a plain Task throws ClassCastException.
			return (t1, t2) -> ObjectUtils.compare(((ResolvedTask) t1).getOpenFindingsCount(), ((ResolvedTask) t2).getOpenFindingsCount());
		}
	};

	/** Subclasses must return a comparator for the given sort property. */
	protected abstract Comparator<Task> createComparator();

}
