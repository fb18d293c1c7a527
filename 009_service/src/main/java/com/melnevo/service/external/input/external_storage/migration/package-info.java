/**
 * Types in this package are non-null by default; nullable values have to be marked explicitly.
 */
@NullMarked
package com.melnevo.service.external.input.external_storage.migration;

import org.jspecify.annotations.NullMarked;
