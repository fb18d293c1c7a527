package com.melnevo.core.support;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Provides access to information about support requests. */
@Index(name = "support-requests")
public class SupportRequestIndex implements IGlobalIndex {

	@SuppressWarnings("deprecation")
	private final ValueIndex<SupportRequestData> delegate;

	/** Constructor. */
	@SuppressWarnings("deprecation")
	public SupportRequestIndex(IStore store) {
		// Values are stored with Java serialization, so SupportRequestData must stay Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Creates or updates a support request for the given user name. */
	public void setSupportRequest(String username, SupportRequestData supportRequestData) throws StorageException {
		// Keyed by user name, so there is at most one request per user; setting again replaces the
		// previous one.
		delegate.setValue(username, supportRequestData);
	}

	/** Returns the support-request by the given user name. */
	public @Nullable SupportRequestData getSupportRequest(String username) throws StorageException {
		// Returns null when no request is stored for the user.
		return delegate.getValue(username);
	}

	/** Removes the support-request by the given user name. */
	public void removeSupportRequest(String username) throws StorageException {
		delegate.removeValue(username);
	}

	/** POJO representing a single Support Request. */
	@IndexValueClass
	public static class SupportRequestData implements Serializable {

		/**
		 * Stored values are read back through Java serialization, so class changes that break
		 * compatibility must take this version into account.
		 */
		private static final long serialVersionUID = 1L;

		/** User-provided description of the problem */
		@JsonProperty("problemDescription")
		public String problemDescription;

		/** User-agent to help debug the problem further */
		@JsonProperty("userAgent")
		public String userAgent;
	}
}
