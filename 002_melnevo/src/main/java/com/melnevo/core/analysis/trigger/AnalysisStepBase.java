/*
 * Gives analysis steps their per-run resources. The project id, temp file factory, lock provider
 * and profiling monitor are read from the inherited context on each call, so they work only after
 * that context is set. Temporary directories come from a static helper that needs no context, and
 * the caller must close them.
 */
package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.utils.TempFileFactory;

import java.io.IOException;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;

/** Base class for change retriever, persister, and content updater steps. */
public abstract sealed class AnalysisStepBase extends MultiThreadedTriggerBase
		permits ChangeProcessorAnalysisStep, ChangeRetrieverAnalysisStep, ChangePersisterAnalysisStep {

	protected PublicProjectId getProjectId() {
		return context.getProjectId();
	}

	/** Creates a temporary directory. Remember to call {@link TemporaryDirectory#close()}. */
	protected static TemporaryDirectory getTempDirectory(String prefix) throws IOException {
		return FileSystemUtils.getTemporaryDirectory(prefix);
	}

	protected TempFileFactory getTempFileFactory() {
		return context.getTempFileFactory();
	}

	protected ILockProvider getLockProvider() {
		return context.getLockProvider();
	}

	/**
	 * Public, unlike the other accessors, so callers outside subclasses and this package can read
	 * the monitor.
	 */
	public IProfilingMonitor getProfilingMonitor() {
		return context.getProfilingMonitor();
	}

}
