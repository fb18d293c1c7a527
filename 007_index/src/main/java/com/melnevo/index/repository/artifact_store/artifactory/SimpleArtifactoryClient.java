/*
 * Talks to an Artifactory server through one Retrofit-built API proxy to list repositories, stream
 * the entries of an archive, run AQL item searches and derive branch names from item paths. The
 * constructor normalizes the base URI, picks basic or bearer authentication, and sets the read
 * timeout, profiling of item-query deserialization and a retry policy on the proxy. findItems
 * reads the scan timestamps kept in the repository info's archive index to choose between a full
 * scan (changed-since value 0) and an incremental one, then writes the new scan time back.
 * Uploading, deleting and testing connections throw UnsupportedOperationException.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.external.input.IOutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.TypeSpecificBodyConverterProfilingMonitor;
import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.function.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;

/** See {@link ArtifactoryRepositoryConfiguration}. */
public class SimpleArtifactoryClient extends SimpleArtifactStoreClientBase<ArtifactoryRepositoryInfo> {

	/** The base URL for the Artifactory API. */
	private final String baseUri;
	/**
	 * The username to access Artifactory. {@code null} if personal access tokens
	 * should be used.
	 */
	private final String username;
	/**
	 * The password to access Artifactory. If the username is {@code null},
	 * personal access tokens are used, therefore, this attribute actually contains
	 * the personal access token in that case.
	 */
	private final String password;
	/** The root folder in the Artifactory repository. */
	private static final String ROOT_FOLDER = ".";
	/**
	 * The five listed exception types are the keys, and each maps to the filter that accepts every
	 * message, so the retry policy looks only at the exception type for these; IOException types
	 * not in the map get no entry here.
	 */
	private static final Map<Class<? extends IOException>, Function<IOException, Boolean>> RETRY_EXCEPTION_TYPES_WITH_MESSAGE_FILTER = Set
			.of(InterruptedIOException.class, UnknownHostException.class, ConnectException.class, SSLException.class,
					ConnectionClosedException.class)
			.stream()
			.collect(Collectors.toMap(e -> e, e -> HttpRequestRetryPolicy.RETRY_ALL_MESSAGES_FILTER));

	/**
	 * Built once in the constructor; every remote call in this class goes through this proxy and
	 * so shares its authentication, timeout and retry settings.
	 */
	private final IArtifactoryApi artifactory;

	public SimpleArtifactoryClient(ExternalCredentials credentials, String publicContextPath, Logger interactionLogger) {
		// Uses the empty profiling monitor, so deserialization timings are not recorded anywhere.
		this(credentials, publicContextPath, interactionLogger, IProfilingMonitor.EMPTY);
	}

	public SimpleArtifactoryClient(ExternalCredentials credentials, String publicContextPath, Logger interactionLogger,
			IProfilingMonitor profilingMonitor) {
		this.username = credentials.username;
		this.password = credentials.password;
		// The raw username and password are kept as given, but the URI is normalized before it is
		// stored and used as the Retrofit base.
		this.baseUri = correctBaseUri(credentials.uri, publicContextPath);

		// Only responses deserialized into ItemQueryResultData are profiled; the read timeout is
		// the inherited TIMEOUT converted to whole seconds.
		artifactory = configureAuthenticationMode(Retrofit.builder(this.baseUri), credentials.username,
				credentials.password)
						.withDeserializationProfilingMonitor(new TypeSpecificBodyConverterProfilingMonitor(
								profilingMonitor, Set.of(ItemQueryResultData.class)))
						.withReadTimeout(TIMEOUT.toSeconds()).withInteractionLogger(interactionLogger)
						.withRetryPolicy(new HttpRequestRetryPolicy(RETRY_EXCEPTION_TYPES_WITH_MESSAGE_FILTER))
						.create(IArtifactoryApi.class);
	}

	public String getBaseUri() {
		return baseUri;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Ensures that the given URI ends with a separator followed by the public
	 * context path and a separator.
	 */
	private static String correctBaseUri(String baseUri, String publicContextPath) {
		baseUri = StringUtils.ensureEndsWith(baseUri, UniformPathUtils.SEPARATOR);
		baseUri = StringUtils.ensureEndsWith(baseUri,
				StringUtils.ensureEndsWith(publicContextPath, UniformPathUtils.SEPARATOR));
		return baseUri;
	}

	/**
	 * Configures authentication on the given builder if an username is set (basic
	 * authentication). Otherwise uses a personal access token for bearer
	 * authentication.
	 */
	private static Retrofit.Builder configureAuthenticationMode(Retrofit.Builder builder, @Nullable String username,
			String passwordOrToken) {
		// An empty username selects bearer authentication just as null does; the password field
		// then carries the token.
		if (StringUtils.isEmpty(username)) {
			return builder.withBearerAuthentication(passwordOrToken);
		}
		return builder.withBasicAuthentication(username, passwordOrToken, null);
	}

	public boolean repositoryExists(String repositoryName) throws ServiceCallException {
		// Fetches the whole repository list on every call and compares keys exactly, so the check
		// is case-sensitive and a null repositoryName throws a NullPointerException on the first
		// repository.
		RepositoryData[] repositories = artifactory.getRepositories();
		return Arrays.stream(repositories).anyMatch(repository -> repositoryName.equals(repository.key));
	}

	@Override
	public void forEachEntryInArchive(String repository, String path,
			BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		// The response body is closed when this block ends, so the consumer must finish reading
		// each entry inside forEachEntryInArchiveStream; the stream cannot be used after this
		// method returns.
		try (ResponseBody response = artifactory.getEntriesForPath(repository, path)) {
			forEachEntryInArchiveStream(path, response.byteStream(), consumer);
		} catch (ServiceCallException | IOException e) {
			// Service and IO failures, including those raised while the consumer reads entries,
			// surface as RepositoryException; a StorageException from the consumer passes through
			// unchanged.
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(ArtifactoryRepositoryInfo info, int maxCacheAgeSeconds)
			throws RepositoryException {
		try {
			long changedSinceTimestamp = getTimestampForChangeQuery(info);
			String aqlQuery = ArtifactoryAqlUtils.createAqlQuery(info, changedSinceTimestamp);
			// Taken before the search is sent, so items that change while the query runs still
			// fall after this timestamp and are picked up by the next incremental scan.
			long queryTimestamp = System.currentTimeMillis();
			ItemQueryResultData resultData = artifactory.searchItems(createAqlRequestBody(aqlQuery));

			// Recorded only after the search succeeded; the flag tells the index whether this run
			// was a full scan, which the next call to getTimestampForChangeQuery relies on.
			info.artifactoryArchiveIndex.setLastScanTimestamp(queryTimestamp, changedSinceTimestamp == 0);
			resultData.setScanType(changedSinceTimestamp == 0 ? EArtifactStoreScanType.FULL_SCAN
					: EArtifactStoreScanType.INCREMENTAL_SCAN);

			return filterDuplicateItems(resultData);
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Create a request body that is expected by Artifactory, when searching for
	 * items using AQL queries.
	 */
	private static RequestBody createAqlRequestBody(String aqlQuery) {
		// The AQL text is sent as a plain UTF-8 body rather than JSON.
		return RequestBody.create(aqlQuery, MediaType.parse("text/plain; charset=utf-8"));
	}

	@Override
	public void putArchive(String repositoryName, IOutgoingExternalAnalysisArchive archive) {
		// putArchive, deleteArchive and testConnection all throw, so callers must not use this
		// client to write to Artifactory.
		throw new UnsupportedOperationException("This action is currently not supported for Artifactory.");
	}

	@Override
	public void deleteArchive(String repositoryOrBucketName, String path) {
		throw new UnsupportedOperationException("This action is currently not supported for Artifactory.");
	}

	/**
	 * Returns the timestamp for change queries for the next repository scan. Makes a
	 * full scan every {@link ArtifactoryRepositoryInfo#getFullScanIntervalInSeconds()}
	 * seconds.
	 */
	private static long getTimestampForChangeQuery(ArtifactoryRepositoryInfo info) throws StorageException {
		ArtifactoryArchiveIndex index = info.artifactoryArchiveIndex;
		OptionalLong lastFullScan = index.getLastFullScanTimestamp();

		// No recorded full scan, as on the first run, forces a full scan.
		if (lastFullScan.isEmpty()) {
			return 0L;
		}

		long fullScanIntervalSeconds = info.getFullScanIntervalInSeconds();
		// A negative interval turns off periodic full scans; with 86400 seconds and a last full
		// scan at time T, any call after T plus one day returns 0.
		if (fullScanIntervalSeconds >= 0) {
			Instant lastFullScanInstant = Instant.ofEpochMilli(lastFullScan.getAsLong());
			Instant nextFullScan = lastFullScanInstant.plus(Duration.ofSeconds(fullScanIntervalSeconds));

			if (Instant.now().isAfter(nextFullScan)) {
				return 0L;
			}
		}

		OptionalLong lastScan = index.getLastScanTimestamp();
		// Without any earlier scan there is no lower bound, so the query falls back to a full
		// scan.
		if (lastScan.isEmpty()) {
			return 0L;
		}
		// Incremental scan from the start time of the previous query.
		return lastScan.getAsLong();
	}

	@Override
	public Set<String> fetchBranches(ArtifactoryRepositoryInfo info)
			throws RepositoryException, ProjectConfigurationException {
		String branchExtractionFormat = info.getBranchExtractionPattern();

		String aql = ArtifactoryAqlUtils.makeFetchBranchesQuery(info.getRepositoryOrBucketName());
		try {
			// Compiled inside the try and before the remote search, so an invalid pattern becomes
			// a ProjectConfigurationException without any request being made; an empty pattern
			// compiles and selects the name-only branch listing.
			Pattern branchExtractionPattern = Pattern.compile(branchExtractionFormat);
			ItemQueryResultData resultData = artifactory.searchItems(createAqlRequestBody(aql));
			return filterAndSortBranches(branchExtractionFormat, branchExtractionPattern, resultData);
		} catch (PatternSyntaxException e) {
			throw new ProjectConfigurationException(
					"Branch extraction (option) pattern '" + branchExtractionFormat + "' is invalid. " + e.getMessage(),
					e);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix) {
		throw new UnsupportedOperationException("This action is currently not supported for Artifactory.");
	}

	private static Set<String> filterAndSortBranches(String branchExtractionFormat, Pattern branchExtractionPattern,
			ItemQueryResultData resultData) {
		Set<String> uniqueBranches;
		// A non-empty format matches each item's joined path; an empty one treats every item name
		// as a branch. Both paths skip items named ".", the same value as ROOT_FOLDER.
		if (!branchExtractionFormat.isEmpty()) {
			uniqueBranches = new HashSet<>();
			resultData.forEach(itemDatum -> filterBranch(branchExtractionPattern, uniqueBranches, itemDatum));
		} else {
			uniqueBranches = resultData.stream().filter(itemDatum -> !itemDatum.name.equals(".")).map(itemDatum -> itemDatum.name)
					.collect(Collectors.toSet());
		}
		// Copied into a TreeSet so callers get branches in natural string order.
		return new TreeSet<>(uniqueBranches);
	}

	private static void filterBranch(Pattern pattern, Set<String> uniqueBranches, ItemData itemDatum) {
		if (itemDatum.name.equals(".")) {
			return;
		}
		String fullPath = UniformPathUtils.concatenate(itemDatum.path, itemDatum.name);
		Matcher matcher = pattern.matcher(fullPath);
		// matches() needs the whole joined path to fit and group 1 must exist: for "releases/main"
		// and pattern "releases/([^/]+)" the branch is "main", while a pattern with no group adds
		// nothing.
		if (matcher.matches() && matcher.groupCount() > 0) {
			uniqueBranches.add(matcher.group(1));
		}
	}

}
