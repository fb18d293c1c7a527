/*
 * Builds a Graphviz DOT digraph of the project's compiled analysis triggers and serves it either
 * as plain text or, after rendering it with Graphviz, as a PNG download. Both endpoints go through
 * createTriggerGraph, which reads the raw trigger descriptions from the project's TriggerIndex,
 * compiles them against the project and global storage schemas, and appends the whole graph into
 * one StringBuilder. Trigger nodes are grouped into one cluster per execution order inside an
 * outer "Triggers" cluster. Blue edges then link the writers of a store to the triggers that
 * expect its deltas. When index nodes are requested, every project schema entry becomes a box, and
 * colored edges link stores and triggers.
 */
package com.melnevo.service.system.trigger;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates GraphViz DOT representations of the analysis trigger graph, either as
 * plain text or as a rendered image.
 */
@Path("api/projects/{project}/debug/triggers/graph")
public class TriggerGraphService extends ApiBase {

	/**
	 * A primitive boolean query parameter is false when it is absent, so by default only trigger
	 * nodes and delta edges are returned.
	 */
	@GET
	@Path("dot")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as dot", tags = { "Debugging" }, description = "Returns a plain text GraphViz DOT description of the trigger graph")
	public String getTriggerGraphDot(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean includeIndexes)
			throws TriggerCompilationException, StorageException {
		return createTriggerGraph(includeIndexes);
	}

	@GET
	@Path("image")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get trigger graph as image", tags = {
			"Debugging" }, description = "Returns a rendered image of the trigger graph. GraphViz must be installed on the server.")
	public Response getTriggerGraphImage(
			@Parameter(description = "Whether read/written indexes are included as nodes in the graph.") @QueryParam("include-indexes") boolean indexes)
			throws TriggerCompilationException, StorageException {
		// The DOT text is built before the try block, so storage or compilation failures surface
		// as their own exceptions; only rendering and encoding failures below become a server
		// error.
		String triggerGraph = createTriggerGraph(indexes);
		try {
			BufferedImage image = new GraphvizGenerator().generateImage(triggerGraph);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The PNG format's file extension is used as the ImageIO format name, and the bytes
			// are buffered in memory before being wrapped as a download named graph.png.
			ImageIO.write(image, EGraphvizOutputFormat.PNG.getFileExtension(), output);
			output.close();
			Object entity = output.toByteArray();
			return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.IMAGE_PNG_TYPE, "graph.png");
		} catch (GraphvizException | IOException e) {
			// Answers with HTTP 500 and carries the cause's message, so the client sees why
			// rendering failed.
			throw new InternalServerErrorException(
					"Could not create image. Most likely, GraphViz is not installed on the server. You can also get the plain DOT graph by omitting the image parameter. Error message: "
							+ e.getMessage(),
					e);
		}
	}

	private String createTriggerGraph(boolean includeIndexes) throws StorageException, TriggerCompilationException {
		StringBuilder builder = new StringBuilder();
		// Opens the outer digraph; the matching brace appended at the end must stay last, because
		// every cluster, node and edge has to sit inside it.
		builder.append("digraph {" + StringUtils.LINE_SEPARATOR);

		PairList<String, TriggerDescription> rawTriggers = openProjectIndex(TriggerIndex.class, null).getAllTriggers();
		// A compilation failure here propagates as TriggerCompilationException out of both
		// endpoints.
		List<AnalysisTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(),
				getGlobalStorageSystem().getSchema()).compile(rawTriggers);

		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		// addTriggerNodes sorts the triggers list in place by execution order and name, so the
		// edge helpers called afterwards walk it in that order too.
		addTriggerNodes(triggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		addTriggerDeltaEdges(triggers, builder);
		if (includeIndexes) {
			// Boxes are declared before the edges that name them, so each store shows its shape
			// and label; an edge naming a store not in the schema still creates a plain default
			// node in DOT.
			addTriggerGraphIndexes(builder);
			addTriggerToIndexEdges(triggers, builder);
		}
		builder.append("}" + StringUtils.LINE_SEPARATOR);

		return builder.toString();
	}

	private void addTriggerGraphIndexes(StringBuilder builder) {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String indexName : schema.getEntryNames()) {
			SchemaEntry schemaEntry = schema.getEntry(indexName);
			// The label holds the index name and the part of its class name after the last '.',
			// e.g. a class a.b.FooIndex is shown as FooIndex.
			String indexClass = StringUtils.getLastPart(schemaEntry.getIndexClass(), '.');
			// Node ids are quoted so that names containing characters such as '-' are valid DOT
			// identifiers.
			builder.append("  \"" + indexName + "\"" + "[shape=box, label=\"" + indexName + "\\n" + indexClass + "\"];"
					+ StringUtils.LINE_SEPARATOR);
		}
	}

	/** Adds the given triggers to the given graph builder. */
	public static void addTriggerNodes(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// With no triggers nothing is written, which leaves the caller's "Triggers" cluster empty
		// but well-formed; without this return, get(0) below would fail on the empty list.
		if (triggers.isEmpty()) {
			return;
		}

		// Sorting by execution order first lets the loop open a new cluster each time the order
		// value changes; the name tiebreak keeps node order stable between requests.
		triggers.sort(Comparator.comparing(AnalysisTrigger::getExecutionOrderIndex)
				.thenComparing(AnalysisTrigger::getName));
		// Graphviz draws a subgraph as a box only when its name starts with "cluster", hence the
		// cluster_ex prefix followed by the execution order.
		int currentExecutionOrder = triggers.get(0).getExecutionOrderIndex();

		builder.append("subgraph cluster_ex" + currentExecutionOrder + " { label=\"Execution Order (Priority) "
				+ currentExecutionOrder + "\";" + StringUtils.LINE_SEPARATOR);
		for (AnalysisTrigger trigger : triggers) {

			// In the ascending list a changed order can only be larger; for orders 0, 0, 1 this
			// writes two nodes into cluster_ex0, closes it, and opens cluster_ex1 for the third.
			if (trigger.getExecutionOrderIndex() > currentExecutionOrder) {
				currentExecutionOrder = trigger.getExecutionOrderIndex();
				builder.append("  }" + StringUtils.LINE_SEPARATOR + "  subgraph cluster_ex" + currentExecutionOrder
						+ " { label=\"Execution Order (Priority) " + currentExecutionOrder + "\";"
						+ StringUtils.LINE_SEPARATOR);
			}

			builder.append("  \"" + trigger.getName() + "\"" + "[shape=ellipse," + "label=\"" + trigger.getName());
			// The label shows the concurrency mode in lower case and, for periodic triggers only,
			// the period; each "\\n" becomes a line break in the rendered label.
			builder.append("\\nConcurrency: " + trigger.getConcurrency().name().toLowerCase());
			if (trigger.isPeriodic()) {
				builder.append("\\nperiod: " + trigger.getPeriodSeconds(Integer.MAX_VALUE));
			}
			// determineColor throws for any concurrency mode it does not map, which aborts the
			// whole request.
			String color = ColorUtils.toHtmlString(determineColor(trigger.getConcurrency()));
			builder.append("\",fillcolor=\"" + color + "\",style=filled];" + StringUtils.LINE_SEPARATOR);
		}
		builder.append("  }" + StringUtils.LINE_SEPARATOR);
	}

	/** concurrency-specific colors for Graphviz. */
	static Color determineColor(ETriggerConcurrency concurrency) {
		// Maps ISOLATED to orange, OUTPUT_ISOLATED to yellow and PARALLEL to green.
		return switch (concurrency) {
			case ISOLATED -> Color.ORANGE;
			case OUTPUT_ISOLATED -> Color.YELLOW;
			case PARALLEL -> Color.GREEN;
			default -> throw new AssertionError("Unknown concurrency value: " + concurrency);
		};
	}

	/** Adds edges between indexes and triggers to the given graph builder. */
	static void addTriggerToIndexEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		for (AnalysisTrigger trigger : triggers) {
			// Store names are sorted so the edge lines come out in a stable order; read-only
			// stores point into the trigger as black edges.
			for (String store : CollectionUtils.sort(trigger.getReadOnlyStores())) {
				builder.append(
						"\"" + store + "\"" + "->" + "\"" + trigger.getName() + "\"[color=black];" + StringUtils.LINE_SEPARATOR);
			}
			// a slightly lighter/low contrast color than the non-deferred black for input
			// helps distinguishing
			// the two
			for (String store : CollectionUtils.sort(trigger.getReadBranchingLayerStores())) {
				builder.append(
						"\"" + store + "\"" + "->" + "\"" + trigger.getName() + "\"[color=grey25];" + StringUtils.LINE_SEPARATOR);
			}
			// Written stores point away from the trigger in red, so arrow direction separates
			// inputs from outputs.
			for (String store : CollectionUtils.sort(trigger.getWriteStores())) {
				builder.append(
						"\"" + trigger.getName() + "\"" + "->" + "\"" + store + "\"[color=red];" + StringUtils.LINE_SEPARATOR);
			}
		}
	}

	/**
	 * Adds blue edges from writers to readers of delta indexes to the given
	 * graph builder.
	 */
	private static void addTriggerDeltaEdges(List<AnalysisTrigger> triggers, StringBuilder builder) {
		// Maps each store name to the names of all triggers writing it, so the second pass can
		// look up writers by store.
		ListMap<String, String> writers = new ListMap<>();
		for (AnalysisTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		for (AnalysisTrigger trigger : triggers) {
			// Each expected delta store gets an edge from every writer, e.g. A writing x and B
			// expecting x's deltas gives "A"->"B" labelled x; a trigger that writes and expects
			// the same store gets a self-loop.
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);
				// Expected stores that no trigger writes produce no edge.
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}
				for (String writingTrigger : CollectionUtils.sort(writingTriggers)) {
					builder.append("\"" + writingTrigger + "\"" + "->" + "\"" + trigger.getName() + "\""
							+ "[color=blue, label=\"" + store + "\"];" + StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

}
