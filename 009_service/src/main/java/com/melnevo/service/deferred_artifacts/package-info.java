/**
 * Marks every type in this package as non-null by default under JSpecify.
 */
@NullMarked
package com.melnevo.service.deferred_artifacts;

import org.jspecify.annotations.NullMarked;
