package com.melnevo.index.ai.tool;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Result of a grep search: the hits plus a flag indicating whether results were truncated to the requested {@code limit}.
 */
@NullMarked
public record GrepResult(List<GrepHit> hits, boolean truncated) {
}
