/*
 * Runs a JGit fetch against a repository that is opened fresh from the supplied factory for each
 * call and closed when the call ends. Both public fetch methods build their command in
 * createFetchCommand. That method sets the timeout and credentials, turns on removal of deleted
 * refs and fetching of tags, then passes the command to GitUtils.configureCommand with the
 * location and cancelable. callFetchCommand executes the command and traces it. Each fetch returns
 * the tracking ref updates from the fetch result.
 */
package com.melnevo.index.repository.git;

import com.melnevo.commons.lang.ToStringHelpers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Helper for fetching refs from git repositories.
 */
@NullMarked
class GitRefFetcher {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Invoked once per fetch call, and the Git it returns is closed by the try-with-resources
	 * block in that call.
	 */
	private final Supplier<Git> openGit;
	private final URI location;
	private final MelnevoGitCredentialsProvider credentials;
	private final ICancelable cancelable;

	public GitRefFetcher(Supplier<Git> openGit, URI location, MelnevoGitCredentialsProvider credentials,
			ICancelable cancelable) {
		this.openGit = openGit;
		this.location = location;
		this.credentials = credentials;
		this.cancelable = cancelable;
	}

	/**
	 * Fetches all remote refs.
	 */
	public Collection<TrackingRefUpdate> fetch() throws GitAPIException {
		LOGGER.traceEntry();
		try (Git git = openGit.get()) {
			// Passing null leaves the command's ref specs unset, the same as fetch(null).
			FetchResult fetchResult = callFetchCommand(createFetchCommand(git, null));
			return LOGGER.traceExit(fetchResult.getTrackingRefUpdates());
		}
	}

	/**
	 * Fetches the given refs. If the collection is null, all refs are fetched; if it is empty, nothing is fetched.
	 */
	public Collection<TrackingRefUpdate> fetch(@Nullable Collection<RefSpec> refSpecs) throws GitAPIException {
		LOGGER.traceEntry("{}", refSpecs);
		// An empty collection returns before any repository is opened or remote contacted, while
		// null falls through to an unrestricted fetch.
		if (refSpecs != null && refSpecs.isEmpty()) {
			return LOGGER.traceExit(Collections.emptyList());
		}
		try (Git git = openGit.get()) {
			FetchResult fetchResult = callFetchCommand(createFetchCommand(git, refSpecs));
			return LOGGER.traceExit(fetchResult.getTrackingRefUpdates());
		}
	}

	private FetchCommand createFetchCommand(Git git, @Nullable Collection<RefSpec> refSpecs) {
		LOGGER.traceEntry("{}, {}, {}", git.getRepository().getDirectory(), true, refSpecs);
		FetchCommand fetchCommand = git.fetch().setTimeout(GitUtils.GIT_OPERATIONS_TIMEOUT_SECONDS)
				.setCredentialsProvider(credentials).setRemoveDeletedRefs(true).setTagOpt(TagOpt.FETCH_TAGS);
		if (refSpecs != null) {
			// The specs are copied into a new list, so the caller's collection is not handed to
			// the command.
			fetchCommand.setRefSpecs(new ArrayList<>(refSpecs));
		}
		GitUtils.configureCommand(location, credentials, (TransportCommand) fetchCommand, cancelable);
		return LOGGER.traceExit(fetchCommand);
	}

	private static FetchResult callFetchCommand(FetchCommand fetchCommand) throws GitAPIException {
		// Lambda suppliers defer the reflective string building until trace logging is enabled.
		LOGGER.trace("Executing fetch: {}", () -> ToStringHelpers.toReflectiveStringHelper(fetchCommand));
		FetchResult result = fetchCommand.call();
		LOGGER.trace("Fetch result: {}", () -> ToStringHelpers.toReflectiveStringHelper(result));
		return result;
	}
}
