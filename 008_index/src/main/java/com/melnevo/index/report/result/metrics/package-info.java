/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.melnevo.index.report.result.metrics;

import org.jspecify.annotations.NullMarked;
