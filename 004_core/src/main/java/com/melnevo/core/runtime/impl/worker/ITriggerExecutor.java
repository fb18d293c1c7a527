package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Provides access to the state and results of a trigger execution. */
interface ITriggerExecutor {

	/** Collects the input deltas up to this point. */
	UnmodifiableList<IIndexDelta> getInputDeltas();

	/** The virtual stores written during the execution. */
	Map<String, Long> getWrittenVirtualStoreNameToId();

	/** The execution result. */
	TriggerExecutionResultWrapper getExecutionResult();

	/** The messages logged up to this point during the trigger execution. */
	UnmodifiableList<LogEvent> getLoggingEvents();

	/** The commit the trigger is run for or empty if the trigger doesn't support generic commit semantics. */
	Optional<CommitDescriptor> getCommit();

	/** The trigger this executor executes. */
	ITrigger getTrigger();
}
