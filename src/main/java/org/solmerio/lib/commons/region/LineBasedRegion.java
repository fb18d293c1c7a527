package org.solmerio.lib.commons.region;

import java.io.Serial;

/** A region of lines in a text, with inclusive start and end lines. */
public class LineBasedRegion extends SimpleRegion {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineBasedRegion(int startLine, int endLine) {
		super(startLine, endLine);
	}
}
