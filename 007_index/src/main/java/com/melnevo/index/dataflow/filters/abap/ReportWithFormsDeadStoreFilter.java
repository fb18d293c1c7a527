package com.melnevo.index.dataflow.filters.abap;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * All dead store findings in executable files that contain subroutines (=ABAP forms) will be filtered out, if the
 * file is an ABAP report.
 */
public class ReportWithFormsDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Tests if the executable is a report and the file contains subroutines
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement,
							  ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities,
							  TokenElementInfo node) {
		// The graph's first entity decides if the executable is a report, while the subroutine
		// count covers the whole file.
		return isReport(controlFlowGraph.getEntities()) && containsSubroutines(fileEntities);
	}

	/** Check if the executable is a report */
	private static boolean isReport(List<ShallowEntity> executableEntities) {
		// Subtype is compared case-insensitively, so "REPORT" also matches.
		return !executableEntities.isEmpty() && executableEntities.get(0).getSubtype().equalsIgnoreCase("report");
	}

	/** Checks if the file contains more than one method/subroutine */
	private static boolean containsSubroutines(List<ShallowEntity> fileEntities) {
		// More than one METHOD entity is required; a single form is not enough.
		return ShallowEntityTraversalUtils.listEntitiesOfType(fileEntities, EShallowEntityType.METHOD).size() > 1;
	}

}
