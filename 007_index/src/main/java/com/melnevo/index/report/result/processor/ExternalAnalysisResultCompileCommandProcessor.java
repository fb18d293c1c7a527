/*
 * Collects compile commands that interpreters deliver for code paths and writes them to the
 * compile command index in one batch. Each extract call appends a pair of uniform path string and
 * command to an in-memory list, persist hands the whole list to the index, and reset empties it,
 * so the list holds everything extracted since the last reset. The partition and the two commits
 * passed to extract are not recorded, and deletions leave the index untouched.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;

import java.util.Collection;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Receives compile commands per uniform path from interpreters and makes these available to other processors.
 */
public class ExternalAnalysisResultCompileCommandProcessor
		extends
		ExternalAnalysisResultProcessorBase<CompilationCommand, ExternalAnalysisResultCompileCommand> {

	/** The index in which the compilation commands are being stored. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandIndex compileCommandIndex;

	/** The compilation commands extracted. */
	private final PairList<String, CompilationCommand> compilationCommands = new PairList<>();

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultCompileCommand> getResultClass() {
		return ExternalAnalysisResultCompileCommand.class;
	}

	@Override
	public boolean extract(String partition, UniformPath uniformPath,
						   ExternalAnalysisResultCompileCommand analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// PairList appends without checking keys, so a path extracted twice in one batch appears
		// as two pairs in call order; the result is always accepted.
		compilationCommands.add(uniformPath.toString(), analysisResult.getData());
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// With nothing extracted since the last reset, the index is not touched at all.
		if (compilationCommands.isEmpty()) {
			return;
		}
		compileCommandIndex.putCommands(compilationCommands);
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// Deleted paths are not removed from the compile command index
	}

	@Override
	public void reset() {
		// Clearing here is what keeps commands from one batch from being written again by the next
		// persist.
		compilationCommands.clear();
	}
}
