/**
 * Declares unannotated types in this package non-null under JSpecify nullness rules.
 */
@NullMarked
package com.melnevo.service.external.input.external_storage.compaction;

import org.jspecify.annotations.NullMarked;
