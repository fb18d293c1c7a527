package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Exporter for exceptions hierarchy, in .dot format.
 *
 * <h3>Usage</h3>:
 * ExporterExceptionsDot javaExporter = new ExporterExceptionsDot(new JavaSpecificExceptionSupport());
 * dotStringRepresentation = javaExporter.exportExceptionsHierarchy(List of exception edges);
 */
public class ExporterExceptionsDot {

	private static final boolean SHOW_QUALIFIED_NAMES = false;

	private static final String NODE_FORMATTING = " [shape = box, width = 4.0]";

	private static final String EDGE_FORMATTING = " [arrowtail = empty, dir = back]";

	private final ILanguageSpecificExceptionSupport languageSupport;

	public ExporterExceptionsDot(ILanguageSpecificExceptionSupport languageSupport) {
		this.languageSupport = languageSupport;
	}

	/**
	 * Method to export the given exception edges, together with the
	 * language-specific ones, into .dot format.
	 */
	public String exportExceptionsHierarchy(List<ExceptionsTreeEdge> edges) {
		StringBuilder sb = new StringBuilder();

		sb.append("digraph hierarchy {\n");

		// add language-specific edges
		edges.addAll(languageSupport.getLanguageSpecificExceptions());

		// A set so that a node named by several edges is declared only once.
		HashSet<String> nodes = new HashSet<>();
		for (ExceptionsTreeEdge edge : edges) {
			nodes.add(edge.getExceptionName());
			nodes.add(edge.getParentExceptionName());
		}

		exportNodes(nodes, sb);
		exportEdges(edges, sb);

		sb.append("}");

		return sb.toString();
	}

	/** Exports all nodes. */
	private static void exportNodes(HashSet<String> nodes, StringBuilder sb) {
		for (String node : nodes) {
			sb.append(formatClassName(node) + NODE_FORMATTING + ";\n");
		}

	}

	/** Exports all edges. */
	private static void exportEdges(List<ExceptionsTreeEdge> edges, StringBuilder sb) {
		for (ExceptionsTreeEdge edge : edges) {
			String fromNode = edge.getExceptionName();
			String toNode = edge.getParentExceptionName();

			// The arrow runs from parent to child, and arrowtail with dir = back draws it as an
			// inheritance arrow pointing at the parent.
			sb.append(formatClassName(toNode) + " -> " + formatClassName(fromNode)
					+ EDGE_FORMATTING + ";\n");
		}

	}

	/** Format to adapt the name of each node. */
	protected static String formatClassName(String className) {
		String result;

		// cut off all namespaces / package information
		int dotPosition = className.lastIndexOf('.');
		if (dotPosition == -1) {
			result = className;
		} else {
			CCSMAssert.isFalse(dotPosition + 1 > className.length(),
					"Class name cannot terminate with a dot: " + className);
			result = className.substring(dotPosition + 1);
		}

		// Quoting keeps names that are not plain DOT identifiers, such as those with angle
		// brackets, valid.
		return "\"" + result + "\"";
	}

}
