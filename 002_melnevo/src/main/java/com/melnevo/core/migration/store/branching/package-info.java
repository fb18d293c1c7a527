/**
 * Marks every type in this branching package as obsolete API.
 */
@ApiStatus.Obsolete(since = "2026.4")
package com.melnevo.core.migration.store.branching;

import org.jetbrains.annotations.ApiStatus;
