/**
 * Makes non-null the default for every type in this package.
 */
@NullMarked
package com.melnevo.index.ai.merge_request.macro.expanders;

import org.jspecify.annotations.NullMarked;
