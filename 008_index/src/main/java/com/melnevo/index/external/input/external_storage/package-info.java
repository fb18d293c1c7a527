/**
 * Treats types in this package as non-null unless marked Nullable.
 */
@NullMarked
package com.melnevo.index.external.input.external_storage;

import org.jspecify.annotations.NullMarked;
