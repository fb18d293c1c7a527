package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Wrapper class for {@link TreeMapNode} that contains metadata about the treemap (e.g. the total number of files or
 * the number of affected files/paths).
 */
public class FilteredTreeMapWrapper {
	/**
	 * These names are the JSON keys, shared by the field annotations and the creator parameters,
	 * so renaming one changes the wire format in both directions.
	 */
	private static final String AFFECTED_PATHS_PROPERTY = "affectedPaths";
	private static final String TREEMAP_PROPERTY = "treemap";
	private static final String OVERALL_FILES_PROPERTY = "overallFiles";
	private static final String AFFECTED_LOC_PROPERTY = "affectedLoc";
	private static final String AFFECTED_FILES_PROPERTY = "affectedFiles";
	private static final String OVERALL_HITS_PROPERTY = "overallHits";
	private static final String COLOR_HASH_LEGEND_PROPERTY = "colorHashByLegendText";
	/**
	 * List of all affected paths
	 */
	@JsonProperty(AFFECTED_PATHS_PROPERTY)
	private final ArrayList<String> affectedPaths;
	/**
	 * The wrapped treemap
	 */
	@JsonProperty(TREEMAP_PROPERTY)
	private TreeMapNode treemap;
	/**
	 * Overall number of files
	 */
	@JsonProperty(OVERALL_FILES_PROPERTY)
	private final int overallFiles;
	/**
	 * The affected lines of code
	 */
	@JsonProperty(AFFECTED_LOC_PROPERTY)
	private final int affectedLoc;
	/**
	 * Number of all affected files
	 */
	@JsonProperty(AFFECTED_FILES_PROPERTY)
	private final int affectedFiles;
	/**
	 * Overall number of hits
	 */
	@JsonProperty(OVERALL_HITS_PROPERTY)
	private final int overallHits;
	/**
	 * Maps between the color hash and its legend text
	 */
	@JsonProperty(COLOR_HASH_LEGEND_PROPERTY)
	private @Nullable LinkedHashMap<String, String> colorHashByLegendText;

	/**
	 * Jackson builds instances through this constructor, so the parameter names must match the
	 * property constants above. The color legend is not a constructor argument; it stays null
	 * until setColorHashByLegendText is called.
	 */
	@JsonCreator
	public FilteredTreeMapWrapper(@JsonProperty(AFFECTED_PATHS_PROPERTY) ArrayList<String> affectedPaths,
			@JsonProperty(TREEMAP_PROPERTY) TreeMapNode treemap,
			@JsonProperty(OVERALL_FILES_PROPERTY) int overallFiles,
			@JsonProperty(AFFECTED_LOC_PROPERTY) int affectedLoc,
			@JsonProperty(AFFECTED_FILES_PROPERTY) int affectedFiles,
			@JsonProperty(OVERALL_HITS_PROPERTY) int overallHits) {
		this.affectedPaths = affectedPaths;
		this.treemap = treemap;
		this.overallFiles = overallFiles;
		this.affectedLoc = affectedLoc;
		this.affectedFiles = affectedFiles;
		this.overallHits = overallHits;
	}

	/**
	 * @see FilteredTreeMapWrapper#treemap
	 */
	public TreeMapNode getTreemap() {
		return treemap;
	}

	/**
	 * @see FilteredTreeMapWrapper#treemap
	 */
	public void setTreemap(TreeMapNode treemap) {
		// The treemap is the only non-legend field that can be replaced after construction; the
		// counts and paths stay fixed.
		this.treemap = treemap;
	}

	/**
	 * @see FilteredTreeMapWrapper#colorHashByLegendText
	 */
	public LinkedHashMap<String, String> getColorHashByLegendText() {
		// May return null when no legend was set, even though the return type carries no
		// @Nullable.
		return colorHashByLegendText;
	}

	/**
	 * @see FilteredTreeMapWrapper#colorHashByLegendText
	 */
	public void setColorHashByLegendText(LinkedHashMap<String, String> legendTextByColorHash) {
		// The parameter name reads as the reverse mapping, but the map is stored as
		// colorHashByLegendText unchanged; callers decide which side is the key.
		this.colorHashByLegendText = legendTextByColorHash;
	}
}
