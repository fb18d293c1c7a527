package com.melnevo.index.quality_report;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for the render data of a report slide, i.e. the content computed for a slide from its parameters. The
 * render data is stored per report and slide, so that a slide need not be computed again each time it is shown.
 * Slide types without computed content have no render data.
 */
@IndexValueClass(containedInBackup = true)
public abstract class SlideRenderDataBase implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
