/**
 * Makes unannotated types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.melnevo.index.repository.artifact_store.external_storage;

import org.jspecify.annotations.NullMarked;
