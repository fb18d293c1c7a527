/*
 * Rebuilds a git repository's indexing inputs from the JSON files in a debug dump directory. Each
 * file name comes from a base name and a dump state, so reading the pre-label or post-label
 * variant is a matter of choosing the state. The commit graph is rebuilt in three passes over the
 * same dumped node map: create every node, link parents, then replace successors. The commit tree
 * is read as a Base64 string of Java-serialized bytes. Every read or parse failure goes to
 * CCSMAssert.fail with the path that could not be read.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import com.fasterxml.jackson.databind.JavaType;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.debug_dump.dump.CommitGraphNodeDump;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.dump.GitConnectorConfigurationDump;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumper;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.SerializationUtils;

/** Reads a debug dump of a git repository that was previously written by {@link GitRepositoryDebugDumper}. */
public class GitRepositoryDebugDumpReader {

	/**
	 * Built with the dumper's own constructFilename, so each name follows its naming rule for the
	 * given base name and dump state.
	 */
	private static final String COMMIT_GRAPHS_FILE_NAME = GitRepositoryDebugDumper
			.constructFilename("commit-graphs", EGitRepositoryDumpState.PRE_LABEL);

	private static final String BRANCH_NAMES_PRE_LABEL_FILE_NAME = GitRepositoryDebugDumper
			.constructFilename("branch-names-by-commit-name", EGitRepositoryDumpState.PRE_LABEL);

	/**
	 * The post-label branch names are used only as reference labels on graph nodes;
	 * readBranchesByCommitName returns the pre-label ones.
	 */
	private static final String BRANCH_NAMES_POST_LABEL_FILE_NAME = GitRepositoryDebugDumper
			.constructFilename("branch-names-by-commit-name", EGitRepositoryDumpState.POST_LABEL);

	private static final String INITIAL_DEFAULT_BRANCH_ROOT_REVISION_FILE_NAME = GitRepositoryDebugDumper
			.constructFilename(
					"initial-default-branch-root-revision", EGitRepositoryDumpState.PRE_LABEL);

	/**
	 * Unlike the other files, this name is fixed and carries no dump state.
	 */
	public static GitConnectorConfigurationDump readConfigFile(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve("connector-configuration.json");
		return readFile(inputFilePath, GitConnectorConfigurationDump.class);
	}

	/**
	 * Returns a mutable HashMap from commit name to branch name, taken from the pre-label file.
	 */
	public static Map<String, String> readBranchesByCommitName(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(BRANCH_NAMES_PRE_LABEL_FILE_NAME);
		return readFile(inputFilePath,
				JsonUtils.getObjectMapper().getTypeFactory()
						.constructMapType(HashMap.class, String.class, String.class));
	}

	/**
	 * The file holds one JSON string, so it is read as a String type.
	 */
	public static String readInitialDefaultBranchRootRevision(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(INITIAL_DEFAULT_BRANCH_ROOT_REVISION_FILE_NAME);
		return readFile(inputFilePath,
				JsonUtils.getObjectMapper().getTypeFactory().constructType(String.class));
	}

	public static IChangeRetrieverCommitTree readCommitTree(Path debugDumpPath, EGitRepositoryDumpState state) {
		// The commit tree is stored as a Base64-encoded Java serialization inside a JSON string.
		Path inputFilePath = debugDumpPath.resolve(GitRepositoryDebugDumper.constructFilename("commit-trees-serialized", state));
		try {
			String serializedCommitTree = readFile(inputFilePath, String.class);
			// Decodes the Base64 text, deserializes the bytes and casts the result; an object of
			// another type fails the cast with a ClassCastException.
			return (IChangeRetrieverCommitTree) SerializationUtils
					.deserializeFromByteArray(Base64.getDecoder().decode(serializedCommitTree));
		} catch (IOException | ClassNotFoundException e) {
			CCSMAssert.fail("Could not read required dump file " + inputFilePath, e);
			// The compiler cannot tell that fail ends the method, so this throw supplies the
			// required exit.
			throw new IllegalStateException(); // never reached
		}
	}

	public static Map<String, CommitGraphNode> readCommitGraph(Path debugDumpPath) {
		Map<String, CommitGraphNodeDump> commitGraphNodeDump = readCommitGraphNodeDump(debugDumpPath);
		// Maps full commit-hash (without any branch-labels) to node:
		Map<String, CommitGraphNode> nodesByName = new HashMap<>();

		// The order matters because linking looks nodes up by commit name, so every node must
		// exist before parents and successors are wired.
		createAllCommitGraphNodes(commitGraphNodeDump, nodesByName, readReferenceLabels(debugDumpPath));
		linkCommitGraphParents(commitGraphNodeDump, nodesByName);
		overwriteCommitGraphSuccessors(commitGraphNodeDump, nodesByName);

		return nodesByName;
	}

	private static Map<String, CommitGraphNodeDump> readCommitGraphNodeDump(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(COMMIT_GRAPHS_FILE_NAME);
		return readFile(inputFilePath,
				JsonUtils.getObjectMapper().getTypeFactory()
						.constructMapType(HashMap.class, String.class, CommitGraphNodeDump.class));
	}

	private static Map<String, String> readReferenceLabels(Path debugDumpPath) {
		Path referenceInputFilePath = debugDumpPath.resolve(BRANCH_NAMES_POST_LABEL_FILE_NAME);
		return readFile(referenceInputFilePath,
				JsonUtils.getObjectMapper().getTypeFactory()
						.constructMapType(HashMap.class, String.class, String.class));
	}

	private static void createAllCommitGraphNodes(Map<String, CommitGraphNodeDump> commitGraphNodeDump,
												  Map<String, CommitGraphNode> nodesByName,
												  Map<String, String> referenceBranchLabels) {

		for (Map.Entry<String, CommitGraphNodeDump> dumpEntry : commitGraphNodeDump.entrySet()) {
			String commitName = dumpEntry.getKey();
			CommitGraphNodeDump nodeDump = dumpEntry.getValue();
			// Each node is created from the dumped message, commit timestamp and author time, then
			// gets the branch name exactly as dumped.
			CommitGraphNodeMock node = new CommitGraphNodeMock(commitName, nodeDump.message, 
					nodeDump.commitTimestamp, nodeDump.authorTime);
			node.setBranchName(nodeDump.branchName);
			// The label is looked up by the dumped name field rather than the map key; a commit
			// with no post-label entry gets a null reference branch name.
			node.setReferenceBranchName(referenceBranchLabels.get(nodeDump.name));
			nodesByName.put(commitName, node);
		}
	}

	private static void linkCommitGraphParents(Map<String, CommitGraphNodeDump> commitGraphNodeDump,
											   Map<String, CommitGraphNode> nodesByName) {

		for (Map.Entry<String, CommitGraphNodeDump> dumpEntry : commitGraphNodeDump.entrySet()) {
			String commitName = dumpEntry.getKey();
			CommitGraphNodeDump nodeDump = dumpEntry.getValue();
			TestCommitGraphNode node = (TestCommitGraphNode) nodesByName.get(commitName);
			// A node whose dump has no parents list is left with no parents.
			if (nodeDump.parents == null) {
				continue;
			}

			for (CommitGraphNodeDump parent : Objects
					.<List<CommitGraphNodeDump>>requireNonNullElseGet(nodeDump.parents, Collections::emptyList)) {
				// Parents are resolved by name in dumped order; a parent name that is not a key in
				// the map passes null to addParent.
				node.addParent((TestCommitGraphNode) nodesByName.get(parent.name));
			}
		}
	}

	/**
	 * Replaces the successors of each node with a new, modifiable list of the dumped successor nodes.
	 */
	private static void overwriteCommitGraphSuccessors(Map<String, CommitGraphNodeDump> commitGraphNodeDump,
													   Map<String, CommitGraphNode> nodesByName) {
		for (Map.Entry<String, CommitGraphNodeDump> dumpEntry : commitGraphNodeDump.entrySet()) {
			String commitName = dumpEntry.getKey();
			CommitGraphNodeDump nodeDump = dumpEntry.getValue();
			TestCommitGraphNode node = (TestCommitGraphNode) nodesByName.get(commitName);
			// A missing successors list becomes an empty list; names are resolved in dumped order,
			// and a name that is not a key adds null to the list.
			List<CommitGraphNode> newSuccessors = Objects
					.<List<CommitGraphNodeDump>>requireNonNullElseGet(nodeDump.successors, Collections::emptyList).stream()
					.map(dumpedSuccessor -> nodesByName.get(dumpedSuccessor.name)).collect(Collectors.toCollection(ArrayList::new));
			node.setSuccessors(newSuccessors);
		}
	}

	/**
	 * Wraps the class in a JavaType so both overloads share one reading path.
	 */
	private static <T> T readFile(Path inputFilePath, Class<T> expectedClass) {
		return readFile(inputFilePath, JsonUtils.getObjectMapper().getTypeFactory().constructType(expectedClass));
	}

	@SuppressWarnings("unchecked")
	public static <T> T readFile(Path inputFilePath, JavaType expectedType) {
		try {
			BufferedReader reader = Files.newBufferedReader(inputFilePath);
			// The cast to T is unchecked, so a wrong T fails only where the caller uses the value.
			return (T) JsonUtils.deserializeFromJson(reader, expectedType);
		} catch (IOException | JsonSerializationException e) {
			CCSMAssert.fail("Could not read required dump file " + inputFilePath, e);
			throw new IllegalStateException(); // never reached
		}
	}

}
