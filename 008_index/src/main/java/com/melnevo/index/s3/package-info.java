/**
 * Marks this package so that unannotated type usages are treated as non-null.
 */
@NullMarked
package com.melnevo.index.s3;

import org.jspecify.annotations.NullMarked;
