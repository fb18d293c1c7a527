package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.treemap.MethodTreeMapNodeBase;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Special handling for ABAP treemaps
 */
public class AbapTreemapUtils {

	/**
	 * Scales the size of the BW nodes to make sure that unit test coverage for custom logic is not completely drowned out by
	 * the seemingly endless amount of possible BW objects like tables.
	 * */
	public static void scaleAbapBwNodes(MethodTreeMapNodeBase rootNode) {
		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			// project has no BW objects
			return;
		}

		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();

		// Scaling runs only when BW objects take more than half the area; a BW-only tree is left
		// as is, and that check also guarantees nonBwArea is above zero here.
		if (bwArea <= rootArea * 0.5 || bwArea == rootArea) {
			// less than half of the code are BW objects - or the project only has BW objects (e.g. BW-only project)
			return;
		}

		//We made sure that bwArea is not 0
		double nonBwArea = rootArea - bwArea;
		// Worked example: root 100, BW 80 gives a factor of 20/80 = 0.25, so the BW subtree
		// shrinks to 20 and matches the non-BW area.
		double scaleFactor = nonBwArea / bwArea;
		VisitorUtils.visitLeaves(bwRootNode, ITreeMapNode::getChildren,
				node -> {
					// Every leaf under the BW node must be a TgaMethodTreeMapNode; any other leaf
					// type throws ClassCastException.
					TgaMethodTreeMapNode treemapNode = (TgaMethodTreeMapNode) node;
					treemapNode.setArea(treemapNode.getArea() * scaleFactor);
				});
		// Only leaf areas were changed, so the inner-node sums must be rebuilt before anyone reads
		// them.
		rootNode.recalculateAreaAggregates();
	}


}
