/*
 * Holds a check's readable name, possibly null, and Markdown description.
 */
package com.melnevo.index.findings.bandit;

import org.checkerframework.checker.nullness.qual.Nullable;

public record BanditCheckDescription(@Nullable String readableName, String description) {
}
