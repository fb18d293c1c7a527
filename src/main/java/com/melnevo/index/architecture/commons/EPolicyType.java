package com.melnevo.index.architecture.commons;

/**
 * The type of a dependency policy between two components. Explicit policies are drawn in the
 * architecture, implicit ones follow from the architecture's default policy. The name without the
 * {@code _EXPLICIT}/{@code _IMPLICIT} suffix is the policy's XML element.
 */
public enum EPolicyType {

	/** Dependencies are explicitly allowed. */
	ALLOW_EXPLICIT,

	/** Dependencies are allowed implicitly, e.g. from a component to its own sub components. */
	ALLOW_IMPLICIT,

	/** Dependencies are explicitly forbidden. */
	DENY_EXPLICIT,

	/** Dependencies are forbidden because no policy allows them. */
	DENY_IMPLICIT,

	/** Dependencies are forbidden, but the listed type dependencies are tolerated. */
	TOLERATE_EXPLICIT
}
