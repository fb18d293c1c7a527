package com.melnevo.core.migration.migrators;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.core.migration.store.branching.LegacyBranchingLayer;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Creates a commit-isolated external analysis results store from a branched store.
 */
@ThreadSafe
public class MigrateVersion215CommitIsolatedExternalAnalysisResults implements IBatchStorageMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final byte[] SEPARATOR_BYTES = StringUtils.stringToBytes("$%$");

	// Prefixes from the branched store

	/**
	 * Separator between the commit key and the entry key in the branched store: #-#
	 */
	private static final byte @NonNull [] BRANCHED_STORE_COMMIT_KEY_SEPARATOR = StringUtils.stringToBytes("#-#");

	private static final byte @NonNull [] BRANCHED_STORE_COMMIT_KEY_PREFIX = StringUtils.stringToBytes("#-#COMMIT#-#");

	private static final byte @NonNull [] BRANCHED_STORE_DATA_KEY_PREFIX = StringUtils.stringToBytes("#-#DATA#-#");

	private static final byte @NonNull [] BRANCHED_STORE_COMPRESSED_TOMB_STONE_MARKER = LZ4Utils.compress(new byte[]{-1});

	public static final String LEGACY_INDEX_COMMIT_INFO_CLASS_NAME = "com.melnevo.index.external.ExternalAnalysisCommitInfo";

	public static final byte @NonNull [] LEGACY_INDEX_COMMIT_INFO_KEY = StringUtils.stringToBytes("#-#commit#-#");

	public static final byte @NonNull [] LEGACY_INDEX_PARTITION_SEPARATOR = StringUtils.stringToBytes("##");

	// New data stores and prefixes (first letter lowercase)
	public static final byte @NonNull [] MIGRATED_INDEX_COMMIT_STORE_PREFIX = ByteArrayUtils.concat(
			StringUtils.stringToBytes("c"), SEPARATOR_BYTES);

	public static final byte @NonNull [] MIGRATED_INDEX_RESULT_STORE_PREFIX = ByteArrayUtils.concat(
			StringUtils.stringToBytes("r"), SEPARATOR_BYTES);

	/**
	 * Same bytes as MIGRATED_INDEX_RESULT_STORE_PREFIX, so reference keys begin with the "r"
	 * prefix twice, before the commit key.
	 */
	public static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_REFERENCE_STORE_PREFIX = ByteArrayUtils.concat(
			StringUtils.stringToBytes("r"), SEPARATOR_BYTES);

	public static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_VALUE_STORE_PREFIX = ByteArrayUtils.concat(
			StringUtils.stringToBytes("v"), SEPARATOR_BYTES);

	private static final byte @NonNull [] VALUE_DEDUPLICATING_STORE_REFERENCE_COUNT_STORE_PREFIX = ByteArrayUtils.concat(
			StringUtils.stringToBytes("u"), SEPARATOR_BYTES);

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Order matters. The graph must exist before any state is copied, and the reference counts
		// are complete only after copyGraph, which both copyUsedValues and writeReferenceCounts
		// rely on.
		SimpleCommitGraph commitGraph = extractCommitGraph(input, output);
		Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount = copyGraph(input, output, commitGraph);
		copyUsedValues(input, output, compressedReferenceCount);
		writeReferenceCounts(output, compressedReferenceCount);
	}

	/**
	 * Builds the commit graph from the #-#COMMIT#-# entries in the input store.
	 */
	private static SimpleCommitGraph extractCommitGraph(IStore input, IStore output) throws StorageException {
		CommitGraphBuildingCallback callback = new CommitGraphBuildingCallback(input, output);
		input.scan(BRANCHED_STORE_COMMIT_KEY_PREFIX, callback);
		return callback.getGraph();
	}

	/**
	 * Extracts the parent commit key from a serialized BranchCommitInfo object, or null if there is no parent.
	 */
	private static @Nullable UnsafeByteArrayWrapper extractParent(byte[] data) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(data);

			SerializedClass commitInfoClass = entityPool
					.findClass("org.solmerio.engine.persistence.store.branched.BranchCommitInfo");
			SerializedObject commitInfoObject = Iterables
					.getOnlyElement(entityPool.getEntities(commitInfoClass));

			Object parentCommitNameFieldValue = commitInfoObject.getFieldValue("parentCommitName");
			return switch (parentCommitNameFieldValue) {
				case null -> null;
				// Handle 0 encodes a null parent reference, which marks a root commit.
				case Integer handle when handle == 0 -> null;
				case Integer handle -> {
					SerializedArrayObject entity = entityPool
							.getEntity(handle, SerializedArrayObject.class);

					byte[] res = new byte[entity.size()];
					for (int i = 0; i < entity.size(); i++) {
						// The parent commit name is stored as a serialized byte array whose
						// elements come back boxed as Byte.
						res[i] = (Byte) entity.getValue(i);
					}
					yield new UnsafeByteArrayWrapper(res);
				}
				default -> throw new UnsupportedOperationException(
						"Unknown field type: " + parentCommitNameFieldValue.getClass());
			};
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Extracts externals-specific commit information from a stored legacy results commit-info object.
	 */
	private static StoredCommitInfo extractStoredCommitInfo(byte[] data) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(data);

			SerializedClass commitInfoClass = entityPool.findClass(LEGACY_INDEX_COMMIT_INFO_CLASS_NAME);
			SerializedObject commitInfoObject = entityPool.getEntities(commitInfoClass).stream()
					.collect(CollectionUtils.toOnlyElement());

			String partition = extractString(entityPool, commitInfoObject.getFieldValue("partition"));

			SerializedObject commitObject = entityPool
					.getEntity(extractHandle(commitInfoObject.getFieldValue("commit")), SerializedObject.class);
			String branchName = extractString(entityPool, commitObject.getFieldValue("branchName"));
			long timestamp = extractLong(commitObject.getFieldValue("timestamp"));

			// The commit name is rebuilt the same way the branched store forms commit keys, so
			// that it can be compared directly with node keys in hasOwnCommitInfo.
			return new StoredCommitInfo(partition,
					new UnsafeByteArrayWrapper(LegacyBranchingLayer.createCommitName(branchName, timestamp)));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static String extractString(SerializedEntityPool entityPool, @Nullable Object fieldValue)
			throws IOException {
		return switch (fieldValue) {
			case null -> throw new IllegalStateException("Missing string field value");
			case Integer handle -> entityPool.getEntity(handle, SerializedStringObject.class).getValue();
			case String string -> string;
			case SerializedStringObject string -> string.getValue();
			default -> throw new UnsupportedOperationException("Unknown field type: " + fieldValue.getClass());
		};
	}

	private static int extractHandle(@Nullable Object fieldValue) {
		switch (fieldValue) {
			case null -> throw new IllegalStateException("Missing object field value");
			case Integer handle when handle == 0 -> throw new IllegalStateException("Object field value is null");
			case Integer handle -> {
				return handle;
			}
			default -> throw new UnsupportedOperationException("Unknown field type: " + fieldValue.getClass());
		}
	}

	private static long extractLong(@Nullable Object fieldValue) {
		switch (fieldValue) {
			case null -> throw new IllegalStateException("Missing long field value");
			case Long value -> {
				return value;
			}
			default -> throw new UnsupportedOperationException("Unknown field type: " + fieldValue.getClass());
		}
	}

	private static String formatCommitKey(@Nullable UnsafeByteArrayWrapper commitKey) {
		if (commitKey == null) {
			return "null";
		}
		byte[] bytes = commitKey.bytes;
		// Commit keys end with an 8-byte timestamp after the branch name. Anything shorter cannot
		// be split that way, so it is shown as hex instead.
		if (bytes.length < Long.BYTES) {
			return commitKey.toString();
		}
		String branchName = StringUtils
				.bytesToString(Arrays.copyOfRange(bytes, 0, bytes.length - Long.BYTES));
		long timestamp = ByteArrayUtils
				.byteArrayToLong(Arrays.copyOfRange(bytes, bytes.length - Long.BYTES, bytes.length));
		return new CommitDescriptor(branchName, timestamp).toString();
	}

	/**
	 * Copies the state of all complete commits in the given graph to the output store.
	 *
	 * @return the reference counts of all compressed value references
	 */
	private static Map<UnsafeByteArrayWrapper, Integer> copyGraph(IStore input, IStore output, SimpleCommitGraph graph)
			throws StorageException {
		Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount = new HashMap<>();
		for (SimpleCommitGraph.Node root : graph.roots) {
			copyTree(input, output, root, compressedReferenceCount);
		}
		return compressedReferenceCount;
	}

	/**
	 * Copies the state of the complete nodes of the given tree to the output store, replaying the deltas of all nodes
	 * leading up to them.
	 */
	private static void copyTree(IStore input, IStore output, SimpleCommitGraph.Node root,
								 Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount) throws StorageException {
		record State(SimpleCommitGraph.Node node,
					 Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition) {
		}
		// Breadth-first traversal from the root. The graph was built as a forest of single-parent
		// chains, so each node is reached exactly once.
		Queue<State> open = new LinkedList<>();
		open.add(new State(root, new HashMap<>()));
		while (!open.isEmpty()) {
			State state = open.remove();
			SimpleCommitGraph.Node node = state.node;
			Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition = state.referencesPerPartition;

			// Each queue state carries the path-to-reference map of every partition as it stands
			// after all ancestors have been applied.
			if (node.isIncomplete()) {
				// Deltas of incomplete nodes still contribute to the state of all their successors, so they are
				// replayed without being copied themselves.
				replayIncompleteNode(input, node, referencesPerPartition);
			} else {
				copyNode(input, output, node, compressedReferenceCount, referencesPerPartition);
			}

			for (SimpleCommitGraph.Node successor : node.successors) {
				// Each successor gets its own deep copy so that sibling branches do not see each
				// other's deltas. Inner maps are copied too. The wrapped byte arrays are shared,
				// which is fine only because they are never mutated.
				open.add(new State(successor, deepCopyReferencesPerPartition(referencesPerPartition)));
			}
		}
	}

	private static Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> deepCopyReferencesPerPartition(
			Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition) {
		Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> copy = new HashMap<>();
		for (Map.Entry<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> entry : referencesPerPartition
				.entrySet()) {
			copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
		}
		return copy;
	}

	/**
	 * Applies the deltas of an incomplete node to the state, without copying the deltas themselves to the output store.
	 */
	private static void replayIncompleteNode(IStore input, SimpleCommitGraph.Node node,
											 Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition)
			throws StorageException {
		byte[] layerPrefix = node.layerPrefix();
		input.scan(layerPrefix, (key, compressedValueReference) -> {
			// Keys are split at the first "##" into partition and path. Keys without a separator,
			// such as the #-#commit#-# info entry, are skipped.
			List<byte[]> partitionAndPath = ByteArrayUtils
					.split(ByteArrayUtils.removePrefix(layerPrefix, key), LEGACY_INDEX_PARTITION_SEPARATOR, 2);
			if (partitionAndPath.size() != 2) {
				return;
			}
			String partition = StringUtils.bytesToString(partitionAndPath.get(0));
			applyDeltaEntry(referencesPerPartition.computeIfAbsent(partition, s -> new HashMap<>()),
					new UnsafeByteArrayWrapper(partitionAndPath.get(1)), compressedValueReference);
		});
	}

	/**
	 * Applies the delta of the given commit's partition to the state and copies the resulting complete state of that
	 * partition to the output store in an isolated layer of the commit.
	 */
	private static void copyNode(IStore input, IStore output, SimpleCommitGraph.Node node,
								 Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount,
								 Map<String, Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper>> referencesPerPartition)
			throws StorageException {
		if (node.isIncomplete()) {
			throw new IllegalArgumentException("Only complete nodes can be copied");
		}
		Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> existingCompressedValueReferences = referencesPerPartition
				.computeIfAbsent(node.partition, s -> new HashMap<>());

		// Apply delta refs of current node
		byte[] prefix = node.partitionPrefix();
		// Only the entries under this node's own partition are applied. Delta entries of other
		// partitions in the same layer are not applied here.
		input.scan(prefix, (key, compressedValueReference) -> applyDeltaEntry(existingCompressedValueReferences,
				new UnsafeByteArrayWrapper(ByteArrayUtils.removePrefix(prefix, key)),
				compressedValueReference));

		// Copy all references to output store
		for (Map.Entry<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> e : existingCompressedValueReferences
				.entrySet()) {
			UnsafeByteArrayWrapper path = e.getKey();
			UnsafeByteArrayWrapper compressedValueReference = e.getValue();

			writeValueReference(node.commitKey, path.bytes, compressedValueReference.bytes, output);
			compressedReferenceCount.merge(compressedValueReference, 1, Integer::sum);
		}
	}

	/**
	 * Applies a delta entry to the given reference state.
	 */
	private static void applyDeltaEntry(Map<UnsafeByteArrayWrapper, UnsafeByteArrayWrapper> existingCompressedValueReferences,
										UnsafeByteArrayWrapper path, byte[] compressedValueReference) {
		// A value equal to the compressed tombstone marker deletes the path from the state. Any
		// other value replaces the stored reference.
		if (isTombStone(compressedValueReference)) {
			existingCompressedValueReferences.remove(path);
		} else {
			existingCompressedValueReferences.put(path, new UnsafeByteArrayWrapper(compressedValueReference));
		}
	}

	private static void writeValueReference(byte[] commitPrefix, byte[] key, byte[] referenceHash, IStore output)
			throws StorageException {
		byte[] referenceKey = ByteArrayUtils
				.concat(MIGRATED_INDEX_RESULT_STORE_PREFIX, VALUE_DEDUPLICATING_STORE_REFERENCE_STORE_PREFIX,
						commitPrefix, key);
		output.put(referenceKey, referenceHash);
	}

	/**
	 * Copies all values that are referenced by the copied value references.
	 *
	 * @param input                   the input store
	 * @param output                  the output store the values are copied to
	 * @param compressedReferenceCount the reference counts of all compressed value references
	 */
	private static void copyUsedValues(IStore input, IStore output,
									   Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount)
			throws StorageException {
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] compressedValue) throws StorageException {
				byte[] uncompressedReferenceHash = ByteArrayUtils.removePrefix(BRANCHED_STORE_DATA_KEY_PREFIX, key);
				// The count map is keyed by the LZ4-compressed hash, because reference values are
				// stored compressed. The data key carries the hash uncompressed, so it is
				// compressed here to match.
				UnsafeByteArrayWrapper compressedReferenceHash = new UnsafeByteArrayWrapper(LZ4Utils.compress(uncompressedReferenceHash));
				// Only values referenced at least once by a copied commit are written. Values
				// reachable only from deltas that were overwritten or tombstoned are dropped.
				if (compressedReferenceCount.getOrDefault(compressedReferenceHash, 0) > 0) {
					writeValue(compressedValue, uncompressedReferenceHash, output);
				}
			}
		};
		input.scan(BRANCHED_STORE_DATA_KEY_PREFIX, callback);
		// Scan callbacks cannot throw StorageException, so the callback stores the exception and
		// it is rethrown here after the scan.
		callback.throwCaughtException();
	}

	private static void writeValue(byte[] compressedValue, byte[] uncompressedReferenceHash, IStore output)
			throws StorageException {
		byte[] valueKey = ByteArrayUtils
				.concat(MIGRATED_INDEX_RESULT_STORE_PREFIX, VALUE_DEDUPLICATING_STORE_VALUE_STORE_PREFIX,
						uncompressedReferenceHash);
		output.put(valueKey, compressedValue);
	}

	private static void writeReferenceCounts(IStore output,
											 Map<UnsafeByteArrayWrapper, Integer> compressedReferenceCount)
			throws StorageException {
		for (Map.Entry<UnsafeByteArrayWrapper, Integer> entry : compressedReferenceCount.entrySet()) {
			byte[] referenceCountKey = ByteArrayUtils.concat(MIGRATED_INDEX_RESULT_STORE_PREFIX,
					VALUE_DEDUPLICATING_STORE_REFERENCE_COUNT_STORE_PREFIX,
					LZ4Utils.decompress(entry.getKey().bytes));
			output.put(referenceCountKey,
					LZ4Utils.compress(ByteArrayUtils.intToByteArray(entry.getValue())));
		}
	}

	private static boolean isTombStone(byte[] compressedValue) {
		return Arrays.equals(compressedValue, BRANCHED_STORE_COMPRESSED_TOMB_STONE_MARKER);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V215;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

	/**
	 * Stores externals-specific commit information from a stored legacy results commit-info object.
	 */
	private record StoredCommitInfo(String partition, UnsafeByteArrayWrapper commitName) {
	}

	/**
	 * The nodes of the SimpleCommitGraph model the #-#COMMIT#-# structure with the edges
	 * opposite to the direction of the stored parent pointers.
	 */
	private static class SimpleCommitGraph {

		final Set<Node> roots = new HashSet<>();

		private static class Node {

			final byte[] commitKey;

			/**
			 * The externals partition the commit was uploaded with, or null for nodes which store no commit info of
			 * their own (incomplete commits).
			 */
			final @Nullable String partition;

			final Set<Node> successors = new HashSet<>();

			public Node(UnsafeByteArrayWrapper commitKey, @Nullable String partition) {
				this.commitKey = commitKey.bytes;
				this.partition = partition;
			}

			public boolean isIncomplete() {
				return partition == null;
			}

			public byte[] layerPrefix() {
				return ByteArrayUtils.concat(commitKey,
						BRANCHED_STORE_COMMIT_KEY_SEPARATOR);
			}

			public byte[] partitionPrefix() {
				// A null partition fails here, which is why this prefix is used only for complete
				// nodes.
				return ByteArrayUtils.concat(layerPrefix(), StringUtils.stringToBytes(
						Objects.requireNonNull(partition)), LEGACY_INDEX_PARTITION_SEPARATOR);
			}

		}
	}

	/**
	 * Wraps a byte array and implements equals and hashCode in accordance with {@link Arrays#equals(byte[], byte[])}
	 * and {@link Arrays#hashCode(byte[])}.
	 */
	private record UnsafeByteArrayWrapper(byte[] bytes) {

		@Override
		public boolean equals(Object o) {
			// Compares array contents, so wrappers around different arrays with equal bytes count
			// as equal and can serve as map keys.
			return o == this || o instanceof UnsafeByteArrayWrapper(byte[] otherBytes) && Objects.deepEquals(bytes,
					otherBytes);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public String toString() {
			return StringUtils.encodeAsHex(bytes);
		}
	}

	@ThreadSafe
	private static class CommitGraphBuildingCallback extends ExceptionHandlingKeyValueCallbackBase {

		private final IStore input;
		private final IStore output;

		private record Node(UnsafeByteArrayWrapper key, @Nullable UnsafeByteArrayWrapper parent,
							@Nullable StoredCommitInfo storedCommitInfo) {

			private Node {
				Objects.requireNonNull(key, "key");
			}

			/**
			 * Whether this node stores an ExternalAnalysisCommitInfo of its own commit. Commit-info entries whose
			 * commit name differs from the node's key are copies of an ancestor commit's info.
			 */
			public boolean hasOwnCommitInfo() {
				// Compared by content through UnsafeByteArrayWrapper.equals, not by array
				// identity.
				return storedCommitInfo != null && storedCommitInfo.commitName().equals(key);
			}
		}

		private final Map<UnsafeByteArrayWrapper, Node> nodes = new HashMap<>();

		public CommitGraphBuildingCallback(IStore input, IStore output) {
			this.input = input;
			this.output = output;
		}

		@Override
		protected void callbackWithException(byte[] key, byte[] compressedValue) throws StorageException {
			UnsafeByteArrayWrapper commitKey = new UnsafeByteArrayWrapper(
					ByteArrayUtils.removePrefix(BRANCHED_STORE_COMMIT_KEY_PREFIX, key));
			UnsafeByteArrayWrapper parentCommitKey = extractParent(LZ4Utils.decompress(compressedValue));
			byte[] compressedCommitInfoReference = input
					.get(ByteArrayUtils.concat(commitKey.bytes, BRANCHED_STORE_COMMIT_KEY_SEPARATOR,
							LEGACY_INDEX_COMMIT_INFO_KEY));
			// A missing or tombstoned info reference yields an incomplete node, which keeps a null
			// partition.
			if (compressedCommitInfoReference == null
					|| MigrateVersion215CommitIsolatedExternalAnalysisResults
					.isTombStone(compressedCommitInfoReference)) {
				addNode(new Node(commitKey, parentCommitKey, null));
				return;
			}

			byte[] compressedCommitInfo = input
					.get(ByteArrayUtils.concat(BRANCHED_STORE_DATA_KEY_PREFIX,
							LZ4Utils.decompress(compressedCommitInfoReference)));
			if (compressedCommitInfo == null) {
				throw new IllegalStateException("No data stored for reference");
			}

			Node node = new Node(commitKey, parentCommitKey,
					extractStoredCommitInfo(LZ4Utils.decompress(compressedCommitInfo)));
			addNode(node);

			// Copy commit info only if it belongs to the current commit.
			if (node.hasOwnCommitInfo()) {
				output.put(ByteArrayUtils.concat(MIGRATED_INDEX_COMMIT_STORE_PREFIX, commitKey.bytes),
						compressedCommitInfo);
			}
		}

		private void addNode(Node node) {
			Node existing = nodes.putIfAbsent(node.key, node);
			if (existing != null) {
				// Every commit key is expected exactly once in the scan. A second entry for the
				// same key aborts instead of silently replacing the first.
				throw new IllegalStateException("Duplicate nodes for key %s: %s and %s".formatted(node.key, node,
						existing));
			}
		}

		public SimpleCommitGraph getGraph() throws StorageException {
			throwCaughtException();
			return new GraphExtractor(nodes).generate();
		}

		/**
		 * Builds the {@link SimpleCommitGraph} from the detected nodes.
		 * <p>
		 * Each node is linked below its parent, so that the deltas of all ancestors can be replayed into the state of
		 * a node. Nodes without own commit info become incomplete nodes, which are only replayed while copying.
		 */
		private static class GraphExtractor {

			private final SimpleCommitGraph graph = new SimpleCommitGraph();
			private final Map<UnsafeByteArrayWrapper, SimpleCommitGraph.Node> createdNodes = new HashMap<>();

			/**
			 * Maps each node to the nearest ancestor commit (inclusive) that stores an ExternalAnalysisCommitInfo of
			 * its own, or to null if there is no such ancestor.
			 */
			private final Map<UnsafeByteArrayWrapper, @Nullable UnsafeByteArrayWrapper> nearestCompleteCommitKeys = new HashMap<>();

			private final Map<UnsafeByteArrayWrapper, Node> detectedNodes;

			public GraphExtractor(Map<UnsafeByteArrayWrapper, Node> detectedNodes) {
				this.detectedNodes = detectedNodes;
			}

			public SimpleCommitGraph generate() {
				for (Node node : detectedNodes.values()) {
					ensureCreated(node);
				}
				return graph;
			}

			/**
			 * Creates the given node and all its ancestors that do not yet exist.
			 */
			private void ensureCreated(Node node) {
				FirstExistingAndNotYetCreatedNodes notYetCreatedNodes = findNotYetCreatedNodes(node);
				createNodes(notYetCreatedNodes);
			}

			/**
			 * Searches for the given node and all its ancestors that do not yet exist, together with the first
			 * ancestor that already exists (if any).
			 */
			private @NonNull FirstExistingAndNotYetCreatedNodes findNotYetCreatedNodes(Node node) {
				Set<UnsafeByteArrayWrapper> visited = new HashSet<>();
				SimpleCommitGraph.Node parentRepresentative = null;
				Node current = node;
				Deque<Node> pendingChain = new ArrayDeque<>();
				// Walks up parent pointers until it reaches a node already in the graph or a root.
				// Nodes are pushed onto the front of the deque, so the oldest uncreated ancestor
				// ends up on top, and createNodes pops parents before their children.
				while (true) {
					SimpleCommitGraph.Node existing = createdNodes.get(current.key());
					if (existing != null) {
						parentRepresentative = existing;
						break;
					}
					// A key seen twice in one walk means the parent pointers form a loop. Without
					// this check the walk would never end.
					if (!visited.add(current.key())) {
						throw new IllegalStateException(
								"Cycle detected in commit graph at node (%s)".formatted(current));
					}
					pendingChain.push(current);
					if (current.parent() != null) {
						Node parent = detectedNodes.get(current.parent());
						// Every parent a commit names must itself be a scanned #-#COMMIT#-# entry.
						// A dangling parent aborts the migration instead of producing a second
						// root.
						if (parent == null) {
							throw new IllegalStateException(
									"Parent of node (%s) does not exist".formatted(current));
						}
						current = parent;
					} else {
						break;
					}
				}

				return new FirstExistingAndNotYetCreatedNodes(parentRepresentative, pendingChain);
			}

			/**
			 * Creates the given nodes (in order) and links them as a chain below the given parentRepresentative, or as
			 * a new root if there is none.
			 */
			private void createNodes(FirstExistingAndNotYetCreatedNodes nodesToBeCreated) {
				SimpleCommitGraph.Node parentRepresentative = nodesToBeCreated.firstExistingNode();
				while (!nodesToBeCreated.notYetCreatedNodes().isEmpty()) {
					// The pop follows ancestor-first order, so parentRepresentative is always
					// already created and already has its nearestCompleteCommitKeys entry when its
					// child is processed.
					Node pending = nodesToBeCreated.notYetCreatedNodes().pop();
					String partition = null;

					if (pending.hasOwnCommitInfo()) {
						partition = Objects.requireNonNull(pending.storedCommitInfo()).partition();
						nearestCompleteCommitKeys.put(pending.key(), pending.key());
					} else {
						// Must run before the nearestCompleteCommitKeys entry of pending is
						// written, because the check reads the ancestor's entry through
						// parentRepresentative.
						verifyCopiedCommitInfo(pending, parentRepresentative);
						nearestCompleteCommitKeys.put(pending.key(),
								nearestCompleteCommitKey(parentRepresentative));
					}

					SimpleCommitGraph.Node created = new SimpleCommitGraph.Node(pending.key(), partition);
					createdNodes.put(pending.key(), created);

					if (parentRepresentative == null) {
						graph.roots.add(created);
					} else {
						parentRepresentative.successors.add(created);
					}

					// Each created node becomes the parent of the next popped one, which links the
					// popped nodes into a single chain.
					parentRepresentative = created;
				}
			}

			/**
			 * Verifies the commit info entry of a commit that does not store its own. A copied commit info must
			 * belong to the commit's nearest complete ancestor, if there is one; otherwise an exception is thrown.
			 * Warnings are logged for all such commits, as their delta is replayed without migrating them as commits.
			 */
			private void verifyCopiedCommitInfo(Node pending, SimpleCommitGraph.@Nullable Node parent) {
				StoredCommitInfo storedCommitInfo = pending.storedCommitInfo();
				if (storedCommitInfo == null) {
					LOGGER.warn(
							"Commit {} has no stored commit info. Replaying its delta without migrating it as a commit.",
							formatCommitKey(pending.key()));
					return;
				}

				UnsafeByteArrayWrapper nearestCompleteAncestor = nearestCompleteCommitKey(parent);
				// The ancestor link was removed earlier, so there is nothing to check the copied
				// info against. Only a warning is logged.
				if (nearestCompleteAncestor == null) {
					LOGGER.warn(
							"Commit {} stores the commit info of commit {} but has no complete ancestor (incomplete upload whose link to a missing parent was removed by an earlier migration). " +
									"Replaying its delta without migrating it as a commit.",
							formatCommitKey(pending.key()), formatCommitKey(storedCommitInfo.commitName()));
					return;
				}

				// A copied commit info has to name the nearest complete ancestor. Any other commit
				// means the store is inconsistent, and the migration stops.
				if (!storedCommitInfo.commitName()
						.equals(nearestCompleteAncestor)) {
					throw new IllegalStateException(
							"Commit %s stores the commit info of commit %s, which is neither the commit itself nor its nearest complete ancestor (%s)"
									.formatted(formatCommitKey(pending.key()),
											formatCommitKey(storedCommitInfo.commitName()),
											formatCommitKey(nearestCompleteAncestor)));
				}

				LOGGER.warn(
						"Commit {} stores the commit info of its ancestor {} (incomplete upload). Replaying its delta without migrating it as a commit.",
						formatCommitKey(pending.key()), formatCommitKey(storedCommitInfo.commitName()));
			}

			private @Nullable UnsafeByteArrayWrapper nearestCompleteCommitKey(SimpleCommitGraph.@Nullable Node node) {
				if (node == null) {
					return null;
				}
				return nearestCompleteCommitKeys.get(new UnsafeByteArrayWrapper(node.commitKey));
			}

			private record FirstExistingAndNotYetCreatedNodes(SimpleCommitGraph.Node firstExistingNode,
															  Deque<Node> notYetCreatedNodes) {
			}

		}
	}

}
