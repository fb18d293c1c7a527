package com.melnevo.index.sap;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * One synchronization of the local ABAP Git repository of an SAP connection with its SAP system: registered when an
 * update of the repository starts (or is requested through the REST API), moved to {@link EState#UPDATING} with the
 * time of the newest commit once the update committed something, and finished as {@link EState#DONE} when the
 * projects analyzed that commit, or as {@link EState#CANCELED} when nothing was committed.
 */
@IndexValueClass
public class AbapMelnevoSync implements Serializable {

	/** Instances are Java-serialized into the {@link AbapMelnevoSyncIndex}. */
	private static final long serialVersionUID = 1L;

	/** The states of a synchronization. */
	public enum EState {

		/** Registered, the repository update has not committed anything yet. */
		INITIATED,

		/** The repository update committed; the projects still have to analyze the commit. */
		UPDATING,

		/** The projects analyzed the commit. */
		DONE,

		/** The update committed nothing, or the synchronization was canceled. */
		CANCELED
	}

	/** The ID of this synchronization. */
	private final String syncId;

	/** The SAP connection configuration that is synchronized. */
	private final String configurationId;

	/** When the synchronization was registered. */
	private final Instant registrationTime;

	/** The current state. */
	private final EState state;

	/** Time of the newest commit of the update, set from {@link EState#UPDATING} on. */
	private final @Nullable Instant commitTime;

	/** Constructor. */
	public AbapMelnevoSync(String syncId, String configurationId, Instant registrationTime, EState state,
			@Nullable Instant commitTime) {
		this.syncId = syncId;
		this.configurationId = configurationId;
		this.registrationTime = registrationTime;
		this.state = state;
		this.commitTime = commitTime;
	}

	/** Returns the ID of this synchronization. */
	public String getSyncId() {
		return syncId;
	}

	/** Returns the SAP connection configuration that is synchronized. */
	public String getConfigurationId() {
		return configurationId;
	}

	/** Returns when the synchronization was registered. */
	public Instant getRegistrationTime() {
		return registrationTime;
	}

	/** Returns the current state. */
	public EState getState() {
		return state;
	}

	/** Returns the time of the newest commit of the update, empty before the update committed. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	/** Whether the synchronization is still running, i.e. neither done nor canceled. */
	public boolean isUnfinished() {
		return state == EState.INITIATED || state == EState.UPDATING;
	}

	/** Returns a copy in the given state and with the given commit time. */
	public AbapMelnevoSync withState(EState newState, @Nullable Instant newCommitTime) {
		return new AbapMelnevoSync(syncId, configurationId, registrationTime, newState, newCommitTime);
	}

	@Override
	public String toString() {
		return "AbapMelnevoSync{syncId='" + syncId + "', configurationId='" + configurationId + "', registrationTime="
				+ registrationTime + ", state=" + state + ", commitTime=" + commitTime + '}';
	}
}
