/*
 * Command-line tool that builds a commit tree through the base class's Git connection and prints
 * every node's revision, sorted, optionally with its parent revisions. With the graph option and a
 * debug dump path, it first writes the pre-label and post-label trees stored in the dump as
 * Graphviz dot files. Whenever a debug dump path is set, it compares the printed labeling with a
 * tree read from the dump and prints that stored tree on a mismatch. The option methods only set
 * flags that run and formatNodeForOutput read afterwards.
 */
package com.melnevo.index.repository.git.labeling;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterators;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.git.GitCommandLineToolBase;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.replay.CommitGraphNodeMock;
import com.melnevo.index.repository.git.debug_dump.replay.GitDebugDumpRepositoryConnection;
import com.melnevo.index.repository.git.debug_dump.replay.GitRepositoryDebugDumpReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Command line tool that prints the branch labeling of a commit tree.
 */
public class GitBranchLabeler extends GitCommandLineToolBase {
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Both flags default to off and are switched on only by the annotated option methods below.
	 */
	private boolean showParents = false;
	private boolean dumpCommitTreeGraph = false;

	@Option(shortName = 'p', longName = "parents", description = "Shows commit parents in the output")
	public void showParents() {
		showParents = true;
	}

	@Option(shortName = 'g', longName = "graph", description = "Dump commit tree graphs")
	public void dumpCommitTreeGraph() {
		dumpCommitTreeGraph = true;
	}

	@Override
	protected void run() throws RepositoryException, StorageException {
		if (dumpCommitTreeGraph) {
			// Without a dump path only the graph step is abandoned: the error is logged and run
			// returns before any labeling.
			if (debugDumpPath == null) {
				LOGGER.error("Cannot read commit trees, because debug dump path is not set!");
				return;
			}

			try {
				dumpXdotCommitTree(
						GitRepositoryDebugDumpReader.readCommitTree(debugDumpPath, EGitRepositoryDumpState.PRE_LABEL),
						EGitRepositoryDumpState.PRE_LABEL.toString());
				dumpXdotCommitTree(
						GitRepositoryDebugDumpReader.readCommitTree(debugDumpPath, EGitRepositoryDumpState.POST_LABEL),
						EGitRepositoryDumpState.POST_LABEL.toString());
			} catch (IOException e) {
				// IOException is wrapped so it fits run's declared exceptions.
				throw new StorageException(e);
			}
		}

		GitRepositoryConnection connection = createGitRepositoryConnection();

		Stopwatch watch = Stopwatch.createStarted();

		ICommitTree commitTree;
		try {
			commitTree = expandCommitTree(connection, false);
		} catch (RescheduleRequestedException e) {
			// A reschedule request is reported to the caller as a RepositoryException.
			throw new RepositoryException(e);
		}

		// For a debug dump connection the expanded tree is discarded and the connection's own tree
		// is printed and checked instead.
		if (connection instanceof GitDebugDumpRepositoryConnection) {
			// debug dump connections provide their own commit tree
			commitTree = ((GitDebugDumpRepositoryConnection) connection).getCommitTree();
		}

		// Nodes are ordered by the inner revision value, so the output order does not depend on
		// the order of getAllNodes.
		commitTree.getAllNodes().stream().sorted(Comparator.comparing(x -> x.getRevision().getRevision()))
				.map(this::formatNodeForOutput).forEach(CommandLineBase::printInfo);

		performSanityCheck(commitTree);

		// Milliseconds divided by 1000 as a double, e.g. 1500 ms prints "1.5 sec".
		printInfo("Processing took " + ((double) watch.elapsed().toMillis()) / 1000 + " sec");
	}

	private void performSanityCheck(ICommitTree commitTree) {
		if (debugDumpPath == null) {
			return; // don't perform the sanity check when not using debug dumps
		}

		// The reference tree is the dump's POST_INSERT_COMMIT_TREE_NODES state.
		ICommitTree originalPostLabelCommitTree = GitRepositoryDebugDumpReader
				.readCommitTree(debugDumpPath, EGitRepositoryDumpState.POST_INSERT_COMMIT_TREE_NODES);

		// Both sides are sorted and formatted the same way, so only differences in the formatted
		// strings count; parents take part in the comparison only when the parents option is on.
		if (!Iterators.elementsEqual(commitTree.getAllNodes().stream().sorted(
						Comparator.comparing(x -> x.getRevision().getRevision())).map(this::formatNodeForOutput).iterator(),
				originalPostLabelCommitTree.getAllNodes().stream().sorted(
						Comparator.comparing(x -> x.getRevision().getRevision())).map(this::formatNodeForOutput).iterator())) {
			printInfo(
					"Difference in branch labeling detected! This is probably due to an internal error in the import/processing of the debug dump. Please create a bug ticket.\n");

			printInfo("Original tree:");
			originalPostLabelCommitTree.getAllNodes().stream().sorted(
							Comparator.comparing(x -> x.getRevision().getRevision())).map(this::formatNodeForOutput)
					.forEach(CommandLineBase::printInfo);

			// Each node of the processed tree is cast to CommitGraphNodeMock and asked to validate
			// itself.
			for (ICommitTreeNode node : commitTree.getAllNodes()) {
				((CommitGraphNodeMock) node).validate();
			}
		}
	}

	/**
	 * Example with parents shown: a node with two parents yields its revision followed by two
	 * lines, each indented two spaces; a node with no parents yields the revision plus a trailing
	 * newline.
	 */
	private String formatNodeForOutput(ICommitTreeNode node) {
		String output = node.getRevision().toString();
		if (showParents) {
			output += "\n" + node.getParentRevisions().stream().map(parent -> "  " + parent.toString())
					.collect(Collectors.joining("\n"));
		}

		return output;
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		// execute receives a constructor reference and creates the tool instance itself.
		execute(GitBranchLabeler::new, args);
	}

	/**
	 * Edges are collected in a set, so duplicates collapse, and their order in the file follows
	 * HashSet iteration; the output goes to commit-trees_<state>.dot under the dump path.
	 */
	private void dumpXdotCommitTree(ICommitTree tree, String state) throws IOException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		Set<String> edges = new HashSet<>();
		for (ICommitTreeNode node : tree.getAllNodes()) {
			addEdges(edges, node);
		}

		writer.println("digraph \"" + state + "\" {");
		for (String edge : edges) {
			writer.println(edge);
		}
		writer.println("}");
		writer.close();

		FileSystemUtils.writeFileUTF8(debugDumpPath.resolve("commit-trees_" + state + ".dot"), stringWriter.toString());
	}

	private static void addEdges(Set<String> edges, ICommitTreeNode node) {
		// Each edge points from parent to child, both quoted with their toString form.
		for (CommitTreeRevision parent : node.getParentRevisions()) {
			edges.add("\"" + parent + "\" -> \"" + node.getRevision() + "\"");
		}
	}
}
