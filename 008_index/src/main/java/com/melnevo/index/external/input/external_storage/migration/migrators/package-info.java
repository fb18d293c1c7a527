/**
 * Makes types in this package non-null unless marked nullable.
 */
@NullMarked
package com.melnevo.index.external.input.external_storage.migration.migrators;

import org.jspecify.annotations.NullMarked;
