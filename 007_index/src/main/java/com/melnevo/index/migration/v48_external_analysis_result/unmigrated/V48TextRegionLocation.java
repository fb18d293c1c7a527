package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Location string for textual content. The <code>location</code> property
 * contains the textual location, e.g
 * 'com.example.Main.java begin:36:4 end:41:5', the actual raw start and end
 * offsets are provided via {@link #rawStartOffset} and {@link #rawEndOffset}.
 */
public class V48TextRegionLocation extends V48ElementLocation {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Start offset of the Text Region. Raw value. */
	private int rawStartOffset;

	/** End offset of the Text Region. Raw value. */
	private int rawEndOffset;

	/** Start line of the Text Region. Raw value. */
	private int rawStartLine;

	/** End line of the Text Region. Raw value. */
	private int rawEndLine;

}
