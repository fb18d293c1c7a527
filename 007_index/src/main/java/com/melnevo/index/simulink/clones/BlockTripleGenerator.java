package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;

/**
 * This class is used to separate the passed blocks of a Simulink model into
 * singletons (blocks without connections to other passed blocks), pairs
 * (blocks connected to exactly one other block) and triples.
 *
 * <p>
 * Each triple consists of a 'peg' block and two of the blocks connected to it.
 * For every block with more than one connected block, all combinations of two
 * connected blocks are used. Pairs whose blocks are part of any triple are
 * dropped.
 */
public class BlockTripleGenerator {

	/** Splits the passed blocks into the different categories. */
	public static TripleGenerationResult generateTriples(Collection<SimulinkBlock> blocks) {
		// Only connections to blocks in this collection count; ids outside it are ignored when
		// listing neighbours.
		Set<String> allIds = blocks.stream().map(SimulinkBlock::getId).collect(Collectors.toSet());

		TripleGenerationResult result = new TripleGenerationResult();
		// Shared across all peg blocks so the same three blocks reached from different pegs are
		// kept once.
		Set<String> seenTriples = new HashSet<>();
		for (SimulinkBlock block : blocks) {
			List<SimulinkBlock> connected = listConnectedBlocks(block, allIds);
			// Each block lands in exactly one category depending on its number of distinct
			// neighbours.
			if (connected.isEmpty()) {
				result.singletonBlocks.add(block);
			} else if (connected.size() == 1) {
				// avoid duplication, use ordering to define single representation
				if (block.getId().compareTo(connected.get(0).getId()) < 0) {
					// Both ends see each other as their single neighbour; the id comparison keeps
					// only the one with the smaller id.
					result.pairs.add(Pair.createPair(block, connected.get(0)));
				}
			} else {
				// Blocks with two or more neighbours produce every unordered neighbour pair, e.g.
				// 4 neighbours give 6 triples.
				generateTriples(block, connected, seenTriples, result.triples);
			}
		}

		// remove pairs where individual blocks are part of the found triples
		Set<String> tripleIds = result.triples.stream().flatMap(Collection::stream).map(SimulinkBlock::getId)
				.collect(Collectors.toSet());
		// Pairs are removed after all triples exist, since a triple found later may cover a pair
		// added earlier.
		result.pairs.removeIf(pair -> tripleIds.contains(pair.getFirst().getId())
				|| tripleIds.contains(pair.getSecond().getId()));

		return result;
	}

	/** Returns a list with all blocks that are connected to the passed block. */
	private static List<SimulinkBlock> listConnectedBlocks(SimulinkBlock block, Set<String> allIds) {
		// Seeded with the block itself so self loops do not list the block as its own neighbour,
		// and multiple lines to one block count once.
		Set<String> containedIds = new HashSet<>();
		containedIds.add(block.getId());

		List<SimulinkBlock> result = new ArrayList<>();

		for (SimulinkLine inLine : block.getInLines()) {
			// Lines without a source port are skipped rather than treated as a connection.
			if (inLine.getSrcPort() == null) {
				continue;
			}

			SimulinkBlock inBlock = inLine.getSrcPort().getBlock();
			if (allIds.contains(inBlock.getId()) && !containedIds.contains(inBlock.getId())) {
				result.add(inBlock);
				containedIds.add(inBlock.getId());
			}
		}

		for (SimulinkLine outLine : block.getOutLines()) {
			if (outLine.getDstPort() == null) {
				continue;
			}

			SimulinkBlock outBlock = outLine.getDstPort().getBlock();
			if (allIds.contains(outBlock.getId()) && !containedIds.contains(outBlock.getId())) {
				result.add(outBlock);
				containedIds.add(outBlock.getId());
			}
		}

		return result;
	}

	/** Generates the actual triples. */
	private static void generateTriples(SimulinkBlock pegBlock, List<SimulinkBlock> connected,
			Set<String> seenTriples, List<List<SimulinkBlock>> triples) {
		for (int i = 0; i < connected.size(); i++) {
			for (int j = i + 1; j < connected.size(); j++) {
				List<SimulinkBlock> triple = Arrays.asList(pegBlock, connected.get(i), connected.get(j));

				// only consider triples that have not been seen before
				if (seenTriples.add(createIdCode(triple))) {
					triples.add(triple);
				}
			}
		}
	}

	/** Creates an identifying code for triples. */
	static String createIdCode(List<SimulinkBlock> triple) {
		// Ids are sorted before joining, so {b, a, c} and {c, b, a} both give "a::b::c".
		return triple.stream().map(SimulinkBlock::getId).sorted().collect(Collectors.joining("::"));
	}

	/** Aggregated set of results after triple generation. */
	public static class TripleGenerationResult {

		/** All blocks that do not have connections to other blocks. */
		private final List<SimulinkBlock> singletonBlocks = new ArrayList<>();

		/** All pairs that have not been used as part of triples. */
		private final List<Pair<SimulinkBlock, SimulinkBlock>> pairs = new ArrayList<>();

		/** All triples. */
		private final List<List<SimulinkBlock>> triples = new ArrayList<>();

		public List<SimulinkBlock> getSingletonBlocks() {
			return singletonBlocks;
		}

		public List<Pair<SimulinkBlock, SimulinkBlock>> getPairs() {
			return pairs;
		}

		public List<List<SimulinkBlock>> getTriples() {
			return triples;
		}

	}

}
