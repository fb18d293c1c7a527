package org.solmerio.lib.commons.region;

import java.io.Serial;

/** A region of character offsets in a text, with inclusive start and end offsets. */
public class OffsetBasedRegion extends SimpleRegion {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OffsetBasedRegion(int startOffset, int endOffset) {
		super(startOffset, endOffset);
	}
}
