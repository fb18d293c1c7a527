package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/**
 * A {@link UniformPath} of type {@link UniformPath.EType#SPEC_ITEM}, i.e. the path of a specification item.
 */
public final class SpecItemUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for the given (escaped, validated) segments below the root. */
	/* package */ SpecItemUniformPath(List<String> segments) {
		super(EType.SPEC_ITEM, segments);
	}
}
