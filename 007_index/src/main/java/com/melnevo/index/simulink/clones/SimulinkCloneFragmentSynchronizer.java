package com.melnevo.index.simulink.clones;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Detects clone fragments within Simulink models and updates the corresponding index. */
public class SimulinkCloneFragmentSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneFragmentIndex fragmentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	@Override
	public void execute() throws StorageException {
		// Deletions are handled before additions, so a model that shows up in both lists still
		// ends with freshly written entries.
		List<String> deletedKeys = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			fragmentIndex.deleteFragmentsForModels(deletedKeys);
			blockCountIndex.deleteValuesForModels(deletedKeys);
		}

		List<String> uniformPaths = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());

		// Preloading every changed model in one pass lets the loop below read models from the
		// loader instead of the index one at a time.
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		modelLoader.preloadModels(uniformPaths);

		for (String uniformPath : uniformPaths) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			// Models that cannot be loaded keep whatever fragments and counts they had from an
			// earlier run.
			if (model.isPresent()) {
				updateFragments(uniformPath, model.get());
				updateCoverableBlockCounts(uniformPath, model.get());
			}
		}

	}

	private void updateFragments(String uniformPath, SimulinkModel model) throws StorageException {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		calculateHashAndFragments(uniformPath, model, fragments);
		// The old fragments of this model are dropped before the new ones are inserted, so
		// fragments of blocks that no longer exist do not linger.
		fragmentIndex.deleteFragmentsForModels(Collections.singletonList(uniformPath));
		fragmentIndex.insertFragments(fragments);
	}

	private void updateCoverableBlockCounts(String uniformPath, SimulinkModel model) throws StorageException {
		PairList<String, Integer> blockCountValues = new PairList<>();
		int sum = calculateCoverableBlockCounts(uniformPath, model, blockCountValues);
		// The model itself gets the root key, whose block id is empty; its value is the count
		// summed over all top-level blocks.
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRootKey(uniformPath), sum);
		// This clears every key of the model, the root key included, and only then writes the new
		// set.
		blockCountIndex.deleteValuesForModels(Collections.singletonList(uniformPath));
		blockCountIndex.updateVaues(blockCountValues);
	}

	/**
	 * Calculates the number of coverable blocks for the given block and each of its descendants and adds the results
	 * to the given list. Returns the number of coverable blocks of the given block including its descendants.
	 */
	private static int calculateCoverableBlockCounts(String uniformPath, SimulinkBlock block,
			PairList<String, Integer> blockCountValues) {
		int sum = 0;
		if (block.hasSubBlocks()) {
			for (SimulinkBlock child : block.getSubBlocks()) {
				sum += calculateCoverableBlockCounts(uniformPath, child, blockCountValues);
			}
		}
		// The count of a block includes its own weight on top of all its descendants, so
		// subsystems report totals for their whole subtree.
		sum += determineCoverableWeight(block);
		// Every visited block gets an entry, including ones whose weight is 0, so lookups by block
		// id always hit for blocks that exist.
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRawKey(uniformPath, block.getId()), sum);
		return sum;
	}

	/**
	 * Calculates the "Weight" of <code>block</code> in the context of
	 * {@link #calculateCoverableBlockCounts(String, SimulinkBlock, PairList)}. Some Simulink block types do not
	 * directly have coverage, or their coverage is captured through nested blocks. These are excluded.
	 */
	private static int determineCoverableWeight(SimulinkBlock block) {
		// Any type not listed here counts as one coverable block.
		switch (block.getResolvedType()) {
		// Types that have no coverage information or which have it in their inner blocks: do not include in 'total'.
		case "SubSystem":
		case "Model":
		case "Inport":
		case "InportShadow":
		case "Outport":
		case "Terminator":
		case "Ground":
		case "BusCreator":
		case "BusSelector":
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Calculates the hash of the current block and all of its descendants recursively and collects their clone
	 * fragments.
	 */
	private static String calculateHashAndFragments(String uniformPath, SimulinkBlock block,
			List<SimulinkCloneFragment> fragments) {
		Map<String, String> idToHash = new HashMap<>();
		// Children that have sub-blocks are hashed first, so the normalizer can label a subsystem
		// by the hash of its contents. Blocks with identical insides then compare equal.
		for (SimulinkBlock child : block.getSubBlocks()) {
			if (child.hasSubBlocks()) {
				idToHash.put(child.getId(), calculateHashAndFragments(uniformPath, child, fragments));
			}
		}

		BlockNormalizer normalizer = new BlockNormalizer(idToHash);
		List<SimulinkCloneFragment> localFragments = new ArrayList<>();
		BlockTripleGenerator.TripleGenerationResult triples = BlockTripleGenerator.generateTriples(block.getSubBlocks());
		for (SimulinkBlock singleton : triples.getSingletonBlocks()) {
			// A singleton fragment is hashed from the block's normalized label alone, since it has
			// no internal lines.
			long hash = XXHashUtils.xxhash64(normalizer.getNormalizationLabel(singleton));
			localFragments.add(new SimulinkCloneFragment(uniformPath, block.getId(),
					Collections.singletonList(singleton.getName()), hash));
		}

		for (Pair<SimulinkBlock, SimulinkBlock> pair : triples.getPairs()) {
			localFragments.add(buildFragment(uniformPath, block.getId(),
					Arrays.asList(pair.getFirst(), pair.getSecond()), normalizer));
		}
		for (List<SimulinkBlock> triple : triples.getTriples()) {
			localFragments.add(buildFragment(uniformPath, block.getId(), triple, normalizer));
		}

		// The fragments are collected locally before being added, so that the parent hash below
		// covers only this level's fragments.
		fragments.addAll(localFragments);

		// The hash depends on the order of the fragments, because the fragments are fed in
		// sequence: singletons, then pairs, then triples.
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		localFragments
				.forEach(fragment -> XXHashUtils.updateHash(hash, ByteArrayUtils.longToByteArray(fragment.getHash())));
		return Long.toHexString(hash.getValue());
	}

	/**
	 * Takes a list of {@link SimulinkBlock}s and builds a {@link SimulinkCloneFragment} based on them.
	 */
	private static SimulinkCloneFragment buildFragment(String uniformPath, String parentId, List<SimulinkBlock> blocks,
			BlockNormalizer normalizer) {
		// Identity sets keep two distinct line objects apart even if they compare equal, and they
		// count a line shared by two blocks only once.
		Set<SimulinkLine> inLines = new IdentityHashSet<>();
		Set<SimulinkLine> outLines = new IdentityHashSet<>();
		for (SimulinkBlock block : blocks) {
			inLines.addAll(block.getInLines());
			outLines.addAll(block.getOutLines());
		}

		List<String> lineLabels = new ArrayList<>();
		for (SimulinkLine line : inLines) {
			// We are only interested in internal lines, so we skip any incoming lines that do not originate
			// from one of the given blocks.
			if (!outLines.contains(line)) {
				continue;
			}

			lineLabels.add(normalizer.getNormalizationLabel(line));
		}

		// The labels are sorted so the hash does not depend on set iteration order. For example,
		// labels "b" and "a" always hash as "a,b".
		long hash = XXHashUtils.xxhash64(StringUtils.concat(CollectionUtils.sort(lineLabels), ","));
		return new SimulinkCloneFragment(uniformPath, parentId,
				CollectionUtils.map(blocks, SimulinkBlock::getName), hash);
	}

}
