package com.melnevo.index.merge_request.critical_changes;

import java.io.Serial;
import java.io.Serializable;
import java.util.Set;

/**
 * The critical changes found in a merge request: one entry per configured critical change badge that matched at
 * least one changed file or method. Empty if no badge matched or none is configured.
 *
 * @param criticalChanges
 *            the matched critical changes
 */
public record MergeRequestCriticalChangeInfo(Set<MergeRequestCriticalChange> criticalChanges) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
