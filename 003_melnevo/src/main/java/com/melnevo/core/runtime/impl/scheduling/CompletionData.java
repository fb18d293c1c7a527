package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.runtime.impl.progress.CompletedRevision;

import java.util.List;

/**
 * Data on how a certain scheduling round was completed
 */
public record CompletionData(UnusedIds unusedIds, List<CompletedRevision> completedRevisions) {
}
