package com.melnevo.core.license;

import com.melnevo.commons.MelnevoInstallationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The LicenseManager loads the Melnevo license from a file or environment
 * variable, verifies its signature and makes the enabled features available.
 */
public class LicenseManager {

	/** Environment variable to read the license from directly. */
	private static final String TS_LICENSE_ENV_VARIABLE_NAME = "TS_LICENSE";

	/** Environment variable to be used as reference to a license file. */
	private static final String TS_LICENSE_FILE_ENV_VARIABLE_NAME = "TS_LICENSE_FILE";

	/**
	 * Name of the license file. Also used as the relative classpath entry for
	 * searching the file.
	 */
	public static final String LICENSE_FILE_NAME = "melnevo.license";

	/** The single instance of this class. */
	private static LicenseManager instance;

	/** The license found or <code>null</code> if not found or not valid. */
	private License license = null;

	/** The source from which the license was read or null if none was found. */
	private LicenseSource source = null;

	/**
	 * List of errors that occurred during validation and or license loading
	 */
	private final List<String> errors = new ArrayList<>();

	/**
	 * Details about where the license lookup has checked without success.
	 */
	private final List<String> lookupDetails = new ArrayList<>();

	/** Singleton constructor, tries to load the license */
	private LicenseManager() {
		// Runs on first use through getInstance, so errors and the license state reflect the
		// lookup done at that moment.
		reloadLicense();
	}

	/**
	 * Re-locates the license (e.g. after changing the license file). Library and
	 * service users should <em>not</em> call this Method.
	 */
	public synchronized void reloadLicense() {
		// Errors and license are reset first so a reload never mixes results of an earlier attempt
		// with the new one.
		this.errors.clear();
		this.license = null;

		// lookupDetails is not cleared here, so after repeated reloads it keeps collecting
		// messages from every earlier lookup.
		this.source = this.locateLicense().orElse(null);
		if (source == null) {
			this.errors.add("No license found:");
			this.errors.addAll(this.lookupDetails);
			return;
		}

		// The stream is opened only now, after a source was chosen, and is closed whether
		// verification succeeds or fails.
		try (InputStream licenseStream = source.contentStream.get()) {
			License foundLicense = this.readLicenseFile(licenseStream);

			// A bad signature leaves license null, so getLicense reports no valid license even
			// though a source was found.
			if (!foundLicense.verifySignature()) {
				this.errors.add("Invalid signature in license file " + this.source.location);
				return;
			}

			// Environment overwrites are applied only after the signature check, so they never
			// take part in verification, and before the expiry check, so they can affect it.
			foundLicense.loadEnvironmentVariableOverwrites();
			if (foundLicense.getExpired()) {
				this.errors
						.add("License file " + this.source.location + " only valid until "
								+ foundLicense.getValidTo());
			} else {
				this.license = foundLicense;
			}
		} catch (IOException | LicenseException e) {
			// Read and parse failures are recorded as errors instead of thrown, so construction of
			// the singleton never fails because of a broken license.
			this.errors.add("Error during license check of license file '" + this.source.location + "': " +
					e.getMessage());
		}
	}

	private License readLicenseFile(InputStream licenseFile) throws IOException, LicenseException {
		// Parse problems that do not abort reading are appended to the same error list that
		// getErrors exposes.
		return License.read(licenseFile, this.errors);
	}

	/**
	 * Returns the first found license source.
	 *
	 * <p>
	 * Un-readable or non-existent license sources are treated as if the license
	 * source does not exist, i.e. next source is used. Issues will be reported in
	 * {@link #getErrors()}.
	 * </p>
	 */
	private Optional<LicenseSource> locateLicense() {
		// Order sets priority: TS_LICENSE, then TS_LICENSE_FILE, then the config file, then the
		// classpath resource, then melnevo.license in the user home; the first non-null source
		// wins.
		List<Supplier<LicenseSource>> sources = Arrays.asList(LicenseSource.environment(this.lookupDetails),
				LicenseSource.environmentFile(this.lookupDetails),
				LicenseSource.file(() -> MelnevoInstallationUtils.locateConfigFile(LicenseManager.LICENSE_FILE_NAME),
						this.lookupDetails),
				LicenseSource.resource(() -> Resource.asOptional(LicenseManager.class, LicenseManager.LICENSE_FILE_NAME)),
				LicenseSource.directory(FileSystemUtils.getUserHomeDir().getAbsolutePath(), this.lookupDetails)
		);

		// Suppliers are evaluated lazily by the stream, so sources after the first hit are never
		// checked and add no lookup details.
		return sources.stream().map(Supplier::get).filter(Objects::nonNull).findFirst();
	}

	/** Returns the singleton instance of this class. */
	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * Returns the {@link License} found or <code>null</code> if no valid license
	 * was found.
	 */
	public synchronized License getLicense() {
		return license;
	}

	/** Returns validation errors found. */
	public List<String> getErrors() {
		// Not synchronized, so a caller may see the list while reloadLicense is changing it.
		return CollectionUtils.asUnmodifiable(this.errors);
	}

	/**
	 * Returns the location from which the license was loaded or null if no
	 * location could be found.
	 */
	public synchronized String getLicenseLocation() {
		if (this.source != null) {
			return this.source.location;
		}
		return null;
	}

	/**
	 * Returns whether Cppcheck Premium is licensed for this Melnevo instance.
	 */
	public synchronized boolean isCppcheckPremiumLicensed() {
		return license != null && license.isCppcheckPremium();
	}

	/**
	 * Represents a source for the license content (license file, environment
	 * variable etc.)
	 *
	 * @param location      Human-readable location for "Where did we take the license
	 *                      information?".
	 * @param contentStream Supplier for the content stream of the license. Must not
	 *                      return <code>null</code>.
	 */
	private record LicenseSource(String location,
								 SupplierWithException<InputStream, IOException> contentStream) {

		/**
		 * Creates a supplier for the license found as a resource.
		 */
		private static Supplier<LicenseSource> resource(Supplier<Optional<Resource>> resource) {
			// Returns null when the resource is absent; unlike the other sources it records no
			// lookup detail.
			return () -> resource.get()
					.map(license -> new LicenseSource(license.getUrl().toString(),
							license::getAsStream)).orElse(null);
		}

		/**
		 * Creates a supplier for the license found in the {@link LicenseManager#TS_LICENSE_ENV_VARIABLE_NAME}
		 * environment variable.
		 */
		private static Supplier<LicenseSource> environment(List<String> lookupDetails) {
			return () -> {
				String license = System.getenv(TS_LICENSE_ENV_VARIABLE_NAME);
				if (StringUtils.isEmpty(license)) {
					lookupDetails.add("No license set in environment variable " +
							LicenseManager.TS_LICENSE_ENV_VARIABLE_NAME);
					return null;
				}

				// The variable is read again when the stream is opened, so a value changed in
				// between is what gets parsed; its content is turned into bytes as ISO-8859-1.
				return new LicenseSource("$" + LicenseManager.TS_LICENSE_ENV_VARIABLE_NAME, () -> StringUtils
						.toInputStream(System.getenv(TS_LICENSE_ENV_VARIABLE_NAME),
								StandardCharsets.ISO_8859_1));
			};
		}

		/**
		 * Creates a supplier for the file that is set via the
		 * {@link LicenseManager#TS_LICENSE_FILE_ENV_VARIABLE_NAME} environment variable.
		 */
		private static Supplier<LicenseSource> environmentFile(List<String> lookupDetails) {
			return () -> {
				String licenseFile = System.getenv(TS_LICENSE_FILE_ENV_VARIABLE_NAME);
				if (StringUtils.isEmpty(licenseFile)) {
					lookupDetails.add("No license file set in environment variable " +
							LicenseManager.TS_LICENSE_FILE_ENV_VARIABLE_NAME);
					return null;
				}
				// An existing but unreadable or missing path is reported in lookupDetails and the
				// lookup continues with the next source.
				return file(new File(System.getenv(TS_LICENSE_FILE_ENV_VARIABLE_NAME)), lookupDetails);
			};
		}

		/**
		 * Creates a supplier for the {@value LicenseManager#LICENSE_FILE_NAME}
		 * directly below the given directory.
		 */
		private static Supplier<LicenseSource> directory(String directory, List<String> lookupDetails) {
			return () -> {
				// An empty directory would make the file resolve relative to the working
				// directory, so it is skipped instead.
				if (StringUtils.isEmpty(directory)) {
					return null;
				}
				return file(new File(directory, LicenseManager.LICENSE_FILE_NAME),
						lookupDetails);
			};
		}

		/**
		 * Creates a supplier for the file returned by the given supplier.
		 */
		private static Supplier<LicenseSource> file(Supplier<Optional<File>> license,
													List<String> lookupDetails) {
			return () -> license.get().map(licenseFile -> file(licenseFile, lookupDetails)).orElse(null);
		}

		/**
		 * Creates a license source for the given file.
		 */
		private static LicenseSource file(File license, List<String> lookupDetails) {
			// Existence and readability are checked up front so that a bad file is skipped rather
			// than failing later while opening the stream.
			if (!license.exists()) {
				lookupDetails.add("License file " + license + " does not exist");
				return null;
			}

			if (!license.canRead()) {
				lookupDetails
						.add("Cannot read " + license + ". Please verify that file can be accessed by " +
								System.getProperty("user.name"));
				return null;
			}

			return new LicenseSource(license.getAbsolutePath(), () -> new FileInputStream(license));
		}
	}
}
