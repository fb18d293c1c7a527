/*
 * Uses an item's creation timestamp as both its revision string and its commit time.
 * resolveTimestamp reverses this by parsing the revision back into a long. The resolver has no
 * state, so close does nothing.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/** {@link IArtifactStoreTimestampResolver} that extracts the creation timestamp from the item. */
public class RevisionFromItemCreationTimestampResolver implements IArtifactStoreTimestampResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactStoreClientBase.ItemData item,
			@Nullable String branchName) {
		// Without a branch no CommitDescriptor is built, so the item yields an empty result rather
		// than an exception.
		if (branchName == null) {
			return Optional.empty();
		}

		long timestamp = item.getCreationTimestamp();
		// A creation timestamp of 1234 yields revision "1234" and a descriptor with time 1234.
		// resolveTimestamp("1234", branch) rebuilds the same descriptor.
		return Optional.of(Pair.createPair(Long.toString(timestamp), new CommitDescriptor(branchName, timestamp)));
	}

	@Override
	public Optional<CommitDescriptor> resolveTimestamp(String revision, String branchName) {

		try {
			return Optional.of(new CommitDescriptor(branchName, Long.parseLong(revision)));
		} catch (NumberFormatException e) {
			LOGGER.error(
					"Unable to interpret simple timestamp from value {}. Please check if timestamp interpretation is correctly configured.",
					revision);
			return Optional.empty();
		}
	}

	@Override
	public void close() {
		// nothing to close
	}

}
