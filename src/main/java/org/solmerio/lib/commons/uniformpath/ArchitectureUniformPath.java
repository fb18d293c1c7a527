package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/**
 * A {@link UniformPath} of type {@link UniformPath.EType#ARCHITECTURE}, i.e. the path of an architecture file
 * or of a component in it.
 */
public final class ArchitectureUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for the given (escaped, validated) segments below the root. */
	/* package */ ArchitectureUniformPath(List<String> segments) {
		super(EType.ARCHITECTURE, segments);
	}
}
