/*
 * Reports the wrapped streaming model's capabilities plus an extra set given at construction; only
 * the capability query is overridden here.
 */
package com.melnevo.core.ai.utils;

import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.StreamingChatModel;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Streaming chat model that adds capabilities to the ones supported by the wrapped model. */
public class CapabilityAddingStreamingChatModel extends DelegatingStreamingChatModelBase {

	private final Set<Capability> additionalCapabilities;

	public CapabilityAddingStreamingChatModel(StreamingChatModel delegate, Set<Capability> additionalCapabilities) {
		super(delegate);
		this.additionalCapabilities = additionalCapabilities;
	}

	@Override
	public Set<Capability> supportedCapabilities() {
		// Recomputed on every call from the delegate's current capabilities, merged with the extra
		// set as the caller passed it.
		return CollectionUtils.unionSet(super.supportedCapabilities(), this.additionalCapabilities);
	}
}
