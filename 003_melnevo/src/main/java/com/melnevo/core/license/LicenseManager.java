package com.melnevo.core.license;

import com.melnevo.commons.MelnevoInstallationUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Locates and loads a Melnevo license out of multiple possible sources.
 */
public class LicenseManager {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the variable containing the license. */
	private static final String TS_LICENSE_ENV_VARIABLE_NAME = "TS_LICENSE";

	/** Name of the variable pointing to the license file. */
	private static final String TS_LICENSE_FILE_ENV_VARIABLE_NAME = "TS_LICENSE_FILE";

	/** Name of the license file. */
	public static final String LICENSE_FILE_NAME = "melnevo.license";

	/**
	 * "today" may lag by up to this duration, for example just after midnight.
	 */
	private static final Duration TODAY_CACHE_DURATION = DurationUtils.ONE_MINUTE;

	/** The singleton instance of the manager. */
	private static LicenseManager instance;

	/** The license. If <code>null</code>, the license is invalid or missing. */
	private volatile License license = null;

	/**
	 * The "today" local date cached together with the millis timestamp of when it was resolved via
	 * {@link DateTimeUtils#withClock}.
	 */
	private volatile @Nullable CachedDate cachedToday = null;

	/** Pair of a resolved local date and the millis timestamp at which it was resolved. */
	private record CachedDate(LocalDate today, long resolvedAtMillis) {
	}

	/** Container for the license and the Reader for reading it */
	private LicenseSource source = null;

	/** Temporary license file. This file is manually written if the license is taken from an environment variable. */
	private @Nullable File temporaryLicenseFile = null;

	/** Contains the possible license check errors. */
	private final List<String> errors = new ArrayList<>();

	/** Human-readable log output what this license checker searched for license. */
	private final List<String> lookupDetails = new ArrayList<>();

	/** A function to obtain environment variables. */
	private final Function<String, String> environmentProvider;

	/** Constructor. Tries to load the full license content (or reports the possible reasons for failure). */
	private LicenseManager() {
		this(System::getenv);
	}

	/** Constructor. Tries to load the full license content (or reports the possible reasons for failure). */
	@VisibleForTesting
	LicenseManager(Function<String, String> environmentProvider) {
		this.environmentProvider = environmentProvider;
		// The license is loaded right away, so errors are filled once construction finishes.
		reloadLicense();
	}

	/** Locates the license file and parses its contents. */
	public synchronized void reloadLicense() {
		// Results from the previous load are dropped, and the old temporary file is removed,
		// because the source may change.
		errors.clear();
		lookupDetails.clear();
		deleteTemporaryLicenseFile();

		source = locateLicense().orElse(null);
		// license is volatile so unsynchronized readers such as getLicense see the new value.
		license = readLicenseFromSource();
	}

	private @Nullable License readLicenseFromSource() {
		if (source == null) {
			errors.add("No license found:");
			errors.addAll(lookupDetails);
			return null;
		}

		try (Reader reader = source.reader.get()) {
			License license = readLicense(reader);

			// The signature is checked on the raw properties read from the file, before
			// environment overwrites change any fields.
			if (!license.verifySignature()) {
				errors.add("Invalid signature in license from " + source.location);
				return null;
			}

			// Overwrites are applied before the expiry check, so a validity shortened by the
			// environment is already used for that check.
			license.loadEnvironmentVariableOverwrites();

			// An expired license is not installed, but its source is kept for getLicenseLocation
			// and getOrCreateLicenseFile.
			if (license.getExpired()) {
				errors.add("License from " + source.location + " only valid until " + license.getValidTo());
			} else {
				return license;
			}
		} catch (IOException | LicenseException e) {
			errors.add("Error during license check of license from '" + source.location + "': " + e.getMessage());
		}
		return null;
	}

	private static License readLicense(Reader reader) throws IOException, LicenseException {
		return License.read(reader);
	}

	private void deleteTemporaryLicenseFile() {
		if (temporaryLicenseFile == null) {
			return;
		}

		try {
			Files.deleteIfExists(temporaryLicenseFile.toPath());
		} catch (IOException e) {
			LOGGER.warn("Failed to delete the temporary license file {}", temporaryLicenseFile, e);
		}
		temporaryLicenseFile = null;
	}

	private Optional<LicenseSource> locateLicense() {
		List<Supplier<LicenseSource>> sources = Arrays.asList(
				LicenseSource.environment(environmentProvider, lookupDetails),
				LicenseSource.environmentFile(environmentProvider, lookupDetails),
				LicenseSource.file(() -> MelnevoInstallationUtils.locateConfigFile(LICENSE_FILE_NAME), lookupDetails),
				LicenseSource.resource(() -> Resource.asOptional(LicenseManager.class, LICENSE_FILE_NAME)),
				LicenseSource.directory(FileSystemUtils.getUserHomeDir().getAbsolutePath(), lookupDetails));

		// Sources are tried in list order and only until one is found. Later sources are never
		// probed, so lookupDetails lists only the sources that were tried.
		return sources.stream().map(Supplier::get).filter(Objects::nonNull).findFirst();
	}

	/** Returns the singleton instance of this license manager. */
	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** Returns the currently active license, <code>null</code> if no license is available. */
	public License getLicense() {
		return license;
	}

	/**
	 * Whether the license is still valid today. If no license is installed, false is returned.
	 */
	public boolean isLicenseValid() {
		// Read the volatile field once, so the null check and the use see the same license.
		License currentLicense = license;
		return currentLicense != null && !currentLicense.isExpiredOn(today());
	}

	/**
	 * Returns today's local date, resolved via {@link DateTimeUtils#withClock}.
	 * <p>
	 * Caches the resolved value until {@link #TODAY_CACHE_DURATION} has elapsed since it was resolved.
	 */
	private LocalDate today() {
		CachedDate cached = cachedToday;
		// Concurrent callers may both refresh the cache; each stores a valid date, so the last
		// write simply wins.
		if (cached == null || DurationUtils.hasElapsed(TODAY_CACHE_DURATION, cached.resolvedAtMillis())) {
			cached = new CachedDate(DateTimeUtils.withClock(LocalDate::now), DateTimeUtils.millisNow());
			cachedToday = cached;
		}
		return cached.today();
	}

	/** The license problems. The list is empty if the license is ok. */
	public List<String> getErrors() {
		return CollectionUtils.asUnmodifiable(errors);
	}

	/** Returns the license file if available, creating a file with the correct name if necessary. */
	public synchronized @Nullable File getOrCreateLicenseFile() throws IOException {
		// Licenses from the environment or a resource have no file, so their content is copied to
		// a temporary file.
		if (source == null) {
			return null;
		} else if (source.file != null) {
			return source.file;
		} else {
			return getTemporaryLicenseFile();
		}
	}

	/** Returns the location of the license file, or null if no license. */
	public synchronized @Nullable String getLicenseLocation() {
		if (source != null) {
			return source.location;
		} else {
			return null;
		}
	}

	/** Whether the Cppcheck Premium license is available for the current license. */
	public synchronized boolean isCppcheckPremiumLicensed() {
		return license != null && license.isCppcheckPremium();
	}

	private File getTemporaryLicenseFile() throws IOException {
		if (temporaryLicenseFile != null) {
			return temporaryLicenseFile;
		}

		// If copying fails, the half-written file is deleted and the error is passed on.
		Path licenseFile = Files.createTempFile("melnevo", ".license");
		try (Reader reader = source.reader.get();
				Writer writer = Files.newBufferedWriter(licenseFile, StandardCharsets.UTF_8)) {
			reader.transferTo(writer);
		} catch (IOException e) {
			Files.deleteIfExists(licenseFile);
			throw e;
		}

		// Stored for reuse and removed on the next reload.
		temporaryLicenseFile = licenseFile.toFile();
		return temporaryLicenseFile;
	}

	/** Encapsulates the different ways to find a license. */
	private record LicenseSource(String location, @Nullable File file,
								 SupplierWithException<Reader, IOException> reader) {

		/** Checks the environment variables for a license. */
		private static Supplier<LicenseSource> environment(Function<String, String> environmentProvider,
														   List<String> lookupDetails) {
			return () -> {
				String license = environmentProvider.apply(TS_LICENSE_ENV_VARIABLE_NAME);
				// An empty value counts as unset, and lookup moves on to the next source.
				if (StringUtils.isEmpty(license)) {
					lookupDetails.add("No license set in environment variable " + TS_LICENSE_ENV_VARIABLE_NAME);
					return null;
				} else {
					return new LicenseSource("$" + TS_LICENSE_ENV_VARIABLE_NAME, null, () -> new StringReader(license));
				}
			};
		}

		/** Checks the environment variables for a file pointing to a license. */
		private static Supplier<LicenseSource> environmentFile(Function<String, String> environmentProvider,
															   List<String> lookupDetails) {
			return () -> {
				String licenseFile = environmentProvider.apply(TS_LICENSE_FILE_ENV_VARIABLE_NAME);
				if (StringUtils.isEmpty(licenseFile)) {
					lookupDetails.add("No license file set in environment variable " + TS_LICENSE_FILE_ENV_VARIABLE_NAME);
					return null;
				} else {
					return file(new File(licenseFile), lookupDetails);
				}
			};
		}

		/** Initialises the {@link LicenseSource} if there is a "melnevo.license" file in the given directory. */
		private static Supplier<LicenseSource> directory(String directory, List<String> lookupDetails) {
			return () -> {
				// An empty home directory is skipped without a lookup detail.
				if (StringUtils.isEmpty(directory)) {
					return null;
				} else {
					return file(new File(directory, LICENSE_FILE_NAME), lookupDetails);
				}
			};
		}

		/** Initialises the {@link LicenseSource} if a license file can be found. */
		private static Supplier<LicenseSource> file(Supplier<Optional<File>> license, List<String> lookupDetails) {
			// Gives null when the config file is not found. In that case no lookup detail is added
			// here.
			return () -> license.get().map(licenseFile -> file(licenseFile, lookupDetails)).orElse(null);
		}

		/** Initialises the {@link LicenseSource} if a license resource can be found. */
		private static Supplier<LicenseSource> resource(Supplier<Optional<Resource>> resource) {
			return () -> resource.get()
					.map(license -> new LicenseSource(license.getUrl().toString(), null,
							() -> new InputStreamReader(license.getAsStream(), StandardCharsets.UTF_8)))
					.orElse(null);
		}

		/** Returns a {@link LicenseSource} for the given file. */
		private static LicenseSource file(File license, List<String> lookupDetails) {
			// A missing or unreadable file returns null, so lookup continues with the next source
			// and the reason goes into lookupDetails.
			if (!license.exists()) {
				lookupDetails.add("License file " + license + " does not exist");
				return null;
			} else if (!license.canRead()) {
				lookupDetails.add("Cannot read " + license + ". Please verify that file can be accessed by "
						+ System.getProperty("user.name"));
				return null;
			} else {
				return new LicenseSource(license.getAbsolutePath(), license, () -> new FileReader(license, StandardCharsets.UTF_8));
			}
		}

	}

}
