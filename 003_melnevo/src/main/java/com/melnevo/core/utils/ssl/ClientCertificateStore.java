package com.melnevo.core.utils.ssl;

import com.melnevo.core.utils.FileWatcherBase;
import com.melnevo.core.utils.SecretFileWatcher;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Holds all client certificates in use and reloads them from disk whenever their files change, so that newly added and
 * rotated certificates take effect without restarting the server.
 *
 * <p>
 * Exactly one certificate with its accompanying trust manager is kept per pair of files, no matter how many
 * connections use it.
 */
@ApplicationScoped
public class ClientCertificateStore {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The check interval of the file watchers on the certificate files. */
	private static final Duration CHECK_INTERVAL = Duration.ofSeconds(10);
	/** The full check interval of the file watchers on the certificate files. */
	private static final Duration FULL_CHECK_INTERVAL = Duration.ofMinutes(1);

	/**
	 * Holds at most one entry per file pair; putIfAbsent in get and conditional remove in
	 * dropCertificate keep it that way under concurrent access.
	 */
	private final ConcurrentMap<ClientCertificateFiles, WatchedClientCertificate> certificatesByFiles = new ConcurrentHashMap<>();

	private final ICertificateLoader loader;

	private final IFileWatcherFactory watcherFactory;

	/** Whether {@link #stopWatching()} was called; requests for further certificates will fail then. */
	private volatile boolean stopped;

	public ClientCertificateStore() {
		this(
				ClientCertificateLoader::load, (path, changeAction, disappearanceAction) ->
				SecretFileWatcher.builder(path)
						.onChange(changeAction)
						.onDisappearance(disappearanceAction)
						.checkInterval(CHECK_INTERVAL)
						.fullCheckInterval(FULL_CHECK_INTERVAL)
						.build()
		);
	}

	@VisibleForTesting
	ClientCertificateStore(ICertificateLoader loader, IFileWatcherFactory watcherFactory) {
		this.loader = loader;
		this.watcherFactory = watcherFactory;
	}

	/**
	 * Returns the currently loaded client certificate for the given files. The first request for a specific
	 * combination of files loads the certificate and starts two {@link SecretFileWatcher}s on the files, so that the
	 * certificate is reloaded whenever either of the files changes.
	 */
	public ClientCertificate get(ClientCertificateFiles files) throws ClientCertificateException {
		if (stopped) {
			throw createStoppedException(files);
		}
		// Fast path without locking; loading happens outside the map, so the files may be read
		// twice by racing threads, and the loser closes its copy.
		WatchedClientCertificate watched = certificatesByFiles.get(files);
		if (watched != null) {
			return watched.current();
		}
		// Loading starts the watchers before the entry is published, so a change during loading
		// still triggers a reload.
		WatchedClientCertificate loaded = WatchedClientCertificate.load(files, loader, watcherFactory, this::dropDisappearedCertificate);
		WatchedClientCertificate present = certificatesByFiles.putIfAbsent(files, loaded);
		if (present != null) {
			// Another thread loaded the same certificate meanwhile, so do not watch the files twice.
			loaded.close();
			return present.current();
		}
		// Checked again after publishing, because stopWatching() may have cleared the map between
		// the first check and putIfAbsent.
		if (stopped) {
			// stopWatching() might have run right after the check above, which let the new watchers escape cleanup.
			// Remove and close the certificate in order not to leak its watchers.
			dropCertificate(files, loaded);
			throw createStoppedException(files);
		}
		return loaded.current();
	}

	private static ClientCertificateException createStoppedException(ClientCertificateFiles files) {
		return new ClientCertificateException("The client certificate store was shut down, so the certificate "
				+ files.certificatePath() + " is not being loaded again. This is only expected while the server is shutting down.");
	}

	/**
	 * Returns a socket factory based on the client certificate from the given files. Requests started with this factory
	 * always use the currently loaded certificate, similar to {@link #get(ClientCertificateFiles)}.
	 */
	public SSLSocketFactory createReloadingSocketFactory(ClientCertificateFiles files) {
		return new ReloadingClientCertificateSocketFactory(this, files);
	}

	/** Stops watching and drops all certificates except for those stored in the given files. */
	public void retainOnly(Set<ClientCertificateFiles> filesInUse) {
		// Iterating a ConcurrentHashMap is weakly consistent, so entries added meanwhile may be
		// missed; an entry added after stopping is caught by the second check in get.
		for (Map.Entry<ClientCertificateFiles, WatchedClientCertificate> filesAndCertificate : certificatesByFiles.entrySet()) {
			if (filesInUse.contains(filesAndCertificate.getKey())) {
				continue;
			}
			dropCertificate(filesAndCertificate.getKey(), filesAndCertificate.getValue());
		}
	}

	/**
	 * Closes the file watchers of all certificates. Called when the server shuts down; afterwards, requests for
	 * further certificates fail with a {@link ClientCertificateException}.
	 */
	@PreDestroy
	public void stopWatching() {
		// Set before clearing so that get() sees the flag after publishing its entry and drops it
		// itself.
		stopped = true;
		retainOnly(Set.of());
	}

	private boolean dropCertificate(ClientCertificateFiles files, WatchedClientCertificate certificate) {
		// Only removes the entry if it is still this instance, so a certificate reloaded by
		// another thread under the same files is not dropped; closing happens exactly once, by
		// whoever removed it.
		if (!certificatesByFiles.remove(files, certificate)) {
			return false;
		}
		certificate.close();
		return true;
	}

	/** Drops the certificate whose files disappeared and warns about it. */
	private void dropDisappearedCertificate(WatchedClientCertificate disappeared) {
		if (!dropCertificate(disappeared.files, disappeared)) {
			// Either another disappearance was already handled for this certificate, or stopWatching()/retainOnly()
			// dropped it and is responsible for the closing.
			return;
		}
		LOGGER.warn("The client certificate {} or its key disappeared from disk. Requests authenticating with it " +
				"will fail until the files are back.", disappeared.files.certificatePath());
	}

	/** Creates a {@link ClientCertificate} from the given files. */
	@FunctionalInterface
	interface ICertificateLoader {
		ClientCertificate load(Path certificatePath, Path privateKeyPath) throws ClientCertificateException;
	}

	/**
	 * Creates a {@link SecretFileWatcher} for the given path, running the given action when the watched file changed
	 * and the given other action when it disappeared.
	 */
	@FunctionalInterface
	interface IFileWatcherFactory {
		SecretFileWatcher create(Path path, Runnable changeAction, Runnable disappearanceAction);
	}

	/**
	 * A certificate together with the watchers that keep it up to date. Reloading and reading the certificate are
	 * synchronized separately, so that requests for the certificate are not blocked while the files are read.
	 */
	private static class WatchedClientCertificate implements AutoCloseable {

		private final ClientCertificateFiles files;

		private final ICertificateLoader loader;

		private final List<SecretFileWatcher> watchers = new ArrayList<>();

		/** Serializes the reloads triggered by the watchers of the certificate and the key file. */
		private final Object reloadLock = new Object();

		/** The certificate currently presented to the server. */
		private volatile @Nullable ClientCertificate certificate;

		/**
		 * A reloaded certificate that is not valid yet while the presented one still is. It is presented as soon as it
		 * becomes valid.
		 */
		private volatile @Nullable ClientCertificate pendingCertificate;

		private WatchedClientCertificate(ClientCertificateFiles files, ICertificateLoader loader) {
			this.files = files;
			this.loader = loader;
		}

		private static WatchedClientCertificate load(
				ClientCertificateFiles files,
				ICertificateLoader loader,
				IFileWatcherFactory watcherFactory,
				Consumer<WatchedClientCertificate> onFileDisappeared
		) throws ClientCertificateException {
			WatchedClientCertificate watched = new WatchedClientCertificate(files, loader);
			try {
				// Both watchers use the same reload, so a change to either file rereads the pair.
				watched.watchers.add(watcherFactory.create(files.certificatePath(), watched::reload, () -> onFileDisappeared.accept(watched)));
				watched.watchers.add(watcherFactory.create(files.privateKeyPath(), watched::reload, () -> onFileDisappeared.accept(watched)));
				// Read after the watchers start, so a file change between reading and watching is
				// not missed. If reading fails, the watchers are closed before rethrowing.
				watched.readAndInstall();
				return watched;
			} catch (ClientCertificateException | RuntimeException e) {
				watched.close();
				throw e;
			}
		}

		/**
		 * Returns the certificate, also activating any previously loaded {@link #pendingCertificate} if it has become
		 * valid in the meantime.
		 */
		private ClientCertificate current() {
			if (pendingCertificate != null) {
				promotePendingCertificate();
			}
			// Never null once load returned, because readAndInstall presents the first
			// certificate: with nothing presented yet, hasToWait is not consulted.
			return Objects.requireNonNull(certificate);
		}

		private void reload() {
			try {
				readAndInstall();
			} catch (ClientCertificateException e) {
				LOGGER.error("Failed to reload the client certificate {}; keeping the previously loaded one.",
						files.certificatePath(), e);
			}
		}

		/** Reads the certificate files and installs the result, one reload at a time. */
		private void readAndInstall() throws ClientCertificateException {
			// reloadLock serializes the slow file reads, while install and
			// promotePendingCertificate lock the instance only briefly, so current() is not
			// blocked during reads.
			synchronized (reloadLock) {
				install(loader.load(files.certificatePath(), files.privateKeyPath()));
			}
		}

		private synchronized void install(ClientCertificate loaded) {
			if (isAlreadyRead(loaded)) {
				// the certificate did not change since the last read
				return;
			}
			ClientCertificate presented = certificate;
			// A certificate that is not yet valid is only held back while the presented one is
			// still valid; if both are unusable, the new one is presented right away.
			if (presented != null && hasToWait(loaded, presented)) {
				// The server would reject a certificate that is not yet valid, so keep presenting the previous one
				// until the new one becomes valid.
				pendingCertificate = loaded;
				LOGGER.warn("The reloaded client certificate {} is only valid from {} on, so it would be rejected " +
						"by the server. Keeping the previous one, which is valid until {}, until then. This usually means " +
						"that the clock of the issuing certificate authority is ahead of this server's clock.",
						files.certificatePath(), loaded.certificate().getNotBefore(),
						presented.certificate().getNotAfter()
				);
				return;
			}
			present(loaded);
		}

		private synchronized void promotePendingCertificate() {
			ClientCertificate pending = pendingCertificate;
			if (pending == null) {
				return;
			}
			if (hasToWait(pending, Objects.requireNonNull(certificate))) {
				// The pending certificate is still not valid. The warning was already logged when it was loaded,
				// so don't log it again.
				return;
			}
			present(pending);
		}

		private boolean isAlreadyRead(ClientCertificate loaded) {
			// Compares against the pending certificate first, so rereading unchanged files while a
			// certificate is pending neither replaces it nor logs the warning again.
			ClientCertificate lastRead = pendingCertificate;
			if (lastRead == null) {
				lastRead = certificate;
			}
			return lastRead != null && loaded.certificate().equals(lastRead.certificate());
		}

		private static boolean hasToWait(ClientCertificate candidate, ClientCertificate presented) {
			// Example: presented valid until the end of the month, new one valid from one minute
			// from now; it waits one minute, and current() presents it on the first call after
			// that.
			return candidate.startsInTheFuture() && presented.isCurrentlyValid();
		}

		private void present(ClientCertificate loaded) {
			certificate = loaded;
			pendingCertificate = null;
			LOGGER.info("Now presenting the client certificate {}: subject {}, valid until {}.",
					files.certificatePath(), loaded.certificate().getSubjectX500Principal(),
					loaded.certificate().getNotAfter());
		}

		@Override
		public void close() {
			watchers.forEach(FileWatcherBase::close);
		}
	}

}
