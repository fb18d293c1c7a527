/**
 * Types in this package are non-null by default; nullable ones are marked explicitly.
 */
@NullMarked
package com.melnevo.core.analysis.configuration.model.connectors.authentication;

import org.jspecify.annotations.NullMarked;
