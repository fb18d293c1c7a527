package com.melnevo.core.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A Melnevo license.
 */
public class License {

	/**
	 * Hex-encoded X.509 public key; the no-argument verifySignature decodes it and checks license
	 * signatures against it.
	 */
	private static final String PUBLIC_KEY =
			"308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100DA2A3FB8A662DDBC152A8B0E7608C1C8D5C61CF739EFD5767AD1CA500A7B5DB6AE44244AA3D152AFFDBE20731758BB38D3780A78B317C0EBC3D442ED61E0A1BFAB7AC34431D4B7822F32F40E64DB8F6744B09C72B82A127494DA1C0A8D349CC882F203CE634CB52C5193639D3FF1E96CD092DC73ABA07D088FFC8D0BB0FEF39F";

	/**
	 * System environment variable name that allows overwriting
	 * {@link #licensee}.
	 */
	@VisibleForTesting
	static final String LICENSEE_OVERWRITE_ENV_VAR_NAME = "TS_LICENSE_LICENSEE";

	/**
	 * System environment variable name that allows overwriting {@link #validTo}.
	 */
	@VisibleForTesting
	static final String VALIDITY_OVERWRITE_ENV_VAR_NAME = "TS_LICENSE_VALID_UNTIL";

	/**
	 * System environment variable name that allows overwriting {@link #numUsers}.
	 */
	@VisibleForTesting
	static final String USER_COUNT_OVERWRITE_ENV_VAR_NAME = "TS_LICENSE_USERS";

	/**
	 * System environment variable name for
	 * {@link #EXPIRATION_PERIOD}
	 */
	private static final String EXPIRATION_WARN_DAYS_ENV_VAR_NAME = "TS_LICENSE_EXPIRATION_WARN_DAYS";

	/** Defines the period for which to warn before a license expires. */
	private static final Period EXPIRATION_PERIOD = Period
			.ofDays(loadEnvIntOrDefault(System::getenv, EXPIRATION_WARN_DAYS_ENV_VAR_NAME, 30));

	/** Date format used for the license dates. */
	private static final String LICENSE_DATE_FORMAT = "dd.MM.yyyy";

	/** Property key for {@link #validFrom}. */
	private static final String VALID_FROM_KEY = "validFrom";

	/** Property key for {@link #validTo}. */
	private static final String VALID_TO_KEY = "validTo";

	/** Property key for {@link #licensee}. */
	private static final String LICENSEE_KEY = "licensee";

	/** Property key for {@link #numUsers}. */
	private static final String NUM_USERS_KEY = "num-users";

	/** Property key for {@link #cppcheckPremium}. */
	private static final String CPPCHECK_PREMIUM_KEY = "cppcheck-premium";

	/** Property key for {@link #licenseVersion}. */
	private static final String LICENSE_VERSION_KEY = "version";

	/** Property key for {@link #signature}. */
	private static final String SIGNATURE_KEY = "signature";

	/** Name or email of the person this license is issued to. */
	@JsonProperty
	private String licensee;

	/** The version of the license format. */
	@JsonProperty
	private final int licenseVersion;

	/** The date from which this license is valid. It will also be valid on that specified day. */
	@JsonProperty
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = LICENSE_DATE_FORMAT)
	private final LocalDate validFrom;

	/**
	 * The date until which this license is valid. It will also be valid on that specified day. The expires result is
	 * true on the day following validTo.
	 */
	@JsonProperty
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = LICENSE_DATE_FORMAT)
	private LocalDate validTo;

	/** By how many users this license may be used. */
	@JsonProperty
	private int numUsers;

	/** Whether the Cppcheck Premium license is available for this license. */
	@JsonProperty
	private final boolean cppcheckPremium;

	/** The signature for this license. */
	@JsonIgnore
	private byte[] signature;

	/** Property key for the licensed languages. */
	private static final String LANGUAGES_KEY = "languages";

	/** Property key for the licensed repository connectors. */
	private static final String REPOSITORY_CONNECTORS_KEY = "repository-connectors";

	/** Property key for the licensed issue tracker connectors. */
	private static final String ISSUE_TRACKERS_KEY = "issue-trackers";

	/** Property key for whether LDAP is allowed. */
	private static final String LDAP_KEY = "ldap";

	/** The original license properties as read, without the signature. Used for signature verification. */
	@JsonIgnore
	private final Properties rawSignedProperties;

	/**
	 * Constructor for Jackson.
	 */
	@SuppressWarnings("unused")
	private License() {
		// Used by Jackson only. rawSignedProperties stays null here, so verifySignature fails its
		// assertion on such an instance.
		this(null, null, null, 0, false,0, null, null);
	}

	/** Convenience constructor that leaves raw properties unset. For testing. */
	@VisibleForTesting
	public License(String licensee, LocalDate validFrom, LocalDate validTo, int numUsers, boolean cppcheckPremium,
				   int licenseVersion, byte[] signature) {
		this(licensee, validFrom, validTo, numUsers, cppcheckPremium, licenseVersion, signature, null);
	}

	/**
	 * Constructor.
	 */
	private License(String licensee, LocalDate validFrom, LocalDate validTo, int numUsers,
			boolean cppcheckPremium, int licenseVersion, byte[] signature, Properties rawSignedProperties) {
		this.licensee = licensee;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.numUsers = numUsers;
		this.cppcheckPremium = cppcheckPremium;
		this.licenseVersion = licenseVersion;
		this.signature = signature;
		this.rawSignedProperties = rawSignedProperties;
	}

	/**
	 * A missing key and a non-String value both raise LicenseException, so callers never get null
	 * back.
	 */
	private static String getStringProperty(Properties properties, String key) throws LicenseException {
		Object value = properties.get(key);
		if (value == null) {
			throw new LicenseException("Missing property: " + key);
		} else if (!(value instanceof String)) {
			throw new LicenseException("Invalid property value for key " + key + ": " + value);
		} else {
			return (String) value;
		}
	}

	private static LocalDate getDateProperty(Properties properties, String key) throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			// Dates in the license file are parsed as ISO dates, such as 2024-01-31, not with
			// LICENSE_DATE_FORMAT, which is used only for JSON output.
			return LocalDate.parse(stringValue);
		} catch (DateTimeParseException e) {
			throw new LicenseException("Invalid date property value for key " + key + ": " + stringValue, e);
		}
	}

	private static int getIntProperty(Properties properties, String key) throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			// Values such as "", "abc" or anything beyond the int range raise LicenseException
			// instead of NumberFormatException.
			return Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid int property value for key " + key + ": " + stringValue, e);
		}
	}

	/** Reads a {@link License} from the given reader. */
	public static License read(Reader reader) throws IOException, LicenseException {
		Properties properties = new Properties();
		properties.load(reader);

		String licensee = getStringProperty(properties, LICENSEE_KEY);
		LocalDate validFrom = getDateProperty(properties, VALID_FROM_KEY);
		LocalDate validTo = getDateProperty(properties, VALID_TO_KEY);
		int licenseVersion = getIntProperty(properties, LICENSE_VERSION_KEY);

		// For formats before version 3, the licensee chars are turned back into their bytes and
		// decoded as UTF-8. For example, "Ã¼" becomes "ü".
		if (licenseVersion < 3) {
			// Re-encode the licensee from the broken UTF-8 where we read UTF-8 characters
			// as ISO-8859-1.
			byte[] licenseeBrokenUtf8 = licensee.getBytes(StandardCharsets.ISO_8859_1);
			licensee = new String(licenseeBrokenUtf8, StandardCharsets.UTF_8);
			// Write the repaired licensee back so the signed content below uses the same text.
			properties.put(LICENSEE_KEY, licensee);
		}
		// Read after the licensee fix; the order of the other reads does not matter.
		int numUsers = getIntProperty(properties, NUM_USERS_KEY);
		// An absent key yields parseBoolean(null), which is false, so older licenses without this
		// key still load.
		boolean cppcheckPremium = Boolean.parseBoolean(properties.getProperty(CPPCHECK_PREMIUM_KEY));
		byte[] signature = getSignatureFromProperties(properties);

		// Copy before removing the signature, so the signature never becomes part of its own
		// signed content. The copy still keeps any extra keys from the file.
		Properties rawSignedProperties = new Properties();
		rawSignedProperties.putAll(properties);
		rawSignedProperties.remove(SIGNATURE_KEY);

		return new License(licensee, validFrom, validTo, numUsers,
				cppcheckPremium, licenseVersion, signature, rawSignedProperties);
	}

	/**
	 * Reads a {@link License} from the given stream, which holds the license as UTF-8, the encoding
	 * {@link LicenseUtil#writeLicenseToFile} writes. Content that is no valid UTF-8 is read as ISO-8859-1 instead,
	 * and a note on this is added to the given errors; the signature check decides whether such a license is valid.
	 */
	public static License read(InputStream input, List<String> errors) throws IOException, LicenseException {
		byte[] content = input.readAllBytes();
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content)).toString();
		} catch (CharacterCodingException e) {
			errors.add("The license is not UTF-8 encoded and was read as ISO-8859-1.");
			text = new String(content, StandardCharsets.ISO_8859_1);
		}
		return read(new StringReader(text));
	}

	private static byte[] getSignatureFromProperties(Properties properties) throws LicenseException {
		String stringValue = getStringProperty(properties, SIGNATURE_KEY);
		try {
			return StringUtils.decodeFromHex(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid signature in properties: " + stringValue, e);
		}
	}

	/** Writes this license to a {@link Writer} e.g. a file. */
	public void write(Writer writer) throws IOException {
		Properties properties = getAsProperties(true);
		properties.store(writer, null);
	}

	public boolean isCppcheckPremium() {
		return cppcheckPremium;
	}

	/**
	 * The fixed entries (empty languages, repository connectors and issue trackers, ldap = true)
	 * always appear in the output and in getContentForSigning. Changing them changes the signed
	 * content.
	 */
	private Properties getAsProperties(boolean includeSignature) {
		Properties properties = new Properties();
		properties.put(LICENSE_VERSION_KEY, String.valueOf(licenseVersion));
		properties.put(LICENSEE_KEY, licensee);
		properties.put(VALID_FROM_KEY, validFrom.toString());

		properties.put(VALID_TO_KEY, validTo.toString());
		properties.put(NUM_USERS_KEY, String.valueOf(numUsers));

		properties.put(LANGUAGES_KEY, "");

		properties.put(CPPCHECK_PREMIUM_KEY, String.valueOf(cppcheckPremium));

		properties.put(REPOSITORY_CONNECTORS_KEY, "");

		properties.put(ISSUE_TRACKERS_KEY, "");
		properties.put(LDAP_KEY, Boolean.TRUE.toString());
		// Without a signature, the key is left out entirely.
		if (signature != null && includeSignature) {
			properties.put(SIGNATURE_KEY, getSignatureString());
		}

		return properties;
	}

	/**
	 * Returns the signature in hex-encoded form. Use {@link #verifySignature} to check if this is a valid signature.
	 */
	public String getSignatureString() {
		return StringUtils.encodeAsHex(signature);
	}

	/**
	 * Returns information about the license
	 */
	public String getInfoString() {
		// The signature is already excluded here, so the check in the loop below never skips
		// anything.
		Properties properties = getAsProperties(false);
		StringBuilder result = new StringBuilder();

		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			Object key = entry.getKey();
			if (SIGNATURE_KEY.equals(key)) {
				continue;
			}
			result.append(key.toString()).append(" = ").append(entry.getValue().toString());
			result.append(StringUtils.LINE_SEPARATOR);
		}

		return result.toString();
	}

	/** Returns the person this license is issued to. */
	public String getLicensee() {
		return licensee;
	}

	/** Returns whether this license expires soon. */
	@JsonGetter("expiresSoon")
	public boolean getExpiresSoon() {
		// With the default 30-day period and validTo 31.01., the threshold is 01.01., so this is
		// true from 02.01. onward. It stays true after expiry.
		LocalDate today = DateTimeUtils.withClock(LocalDate::now);
		return today.isAfter(validTo.minus(EXPIRATION_PERIOD));
	}

	/** Returns whether this license has already expired. */
	@JsonGetter("expired")
	public boolean getExpired() {
		LocalDate today = DateTimeUtils.withClock(LocalDate::now);
		return isExpiredOn(today);
	}

	/**
	 * @return true if the license has expired on the given date.
	 * It also accepts days before the license was valid.
	 */
	public boolean isExpiredOn(LocalDate day) {
		// On validTo itself the license is not expired; it becomes expired the day after.
		return day.isAfter(validTo);
	}

	/**
	 * @return The number of days from today until the license's last valid day.
	 */
	public long daysLeft() {
		LocalDate today = DateTimeUtils.withClock(LocalDate::now);
		// Gives 0 on the last valid day and a negative number once expired.
		return ChronoUnit.DAYS.between(today, validTo);
	}

	/** Returns the date up until which this license is valid. */
	public LocalDate getValidTo() {
		return validTo;
	}

	/** Returns the number of users for this license. */
	public int getNumUsers() {
		return numUsers;
	}

	/** Sets the signature for this license. */
	public void setSignature(byte[] signature) {
		// Stores a copy, so later changes to the caller's array do not affect this license. A null
		// argument throws.
		this.signature = signature.clone();
	}

	/**
	 * Returns the actual content of the license (all license attributes sorted and concatenated together) that should
	 * be signed. The signature must only be calculated with a fresh license object and before any environment variables
	 * are read in via {@link #loadEnvironmentVariableOverwrites()}, otherwise the signature may become invalid.
	 */
	public byte[] getContentForSigning() {
		Properties properties = getAsProperties(false);
		return serializePropertiesForSignature(properties);
	}

	/**
	 * Serializes the given properties deterministically for signature computation.
	 * <p>
	 * The properties are serialized as sorted key=value pairs separated by ';'. The UTF-8 bytes of the string are
	 * interpreted as ISO-8859-1.
	 */
	private static byte[] serializePropertiesForSignature(Properties properties) {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			lines.add(entry.getKey() + "=" + entry.getValue());
		}
		// Sorting makes the result independent of the Properties iteration order, which the signer
		// and the verifier must share.
		Collections.sort(lines);
		String stringToSign = StringUtils.concat(lines, ";");

		// Reencode as ISO charset
		stringToSign = new String(stringToSign.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		return StringUtils.stringToBytes(stringToSign);
	}

	/**
	 * Verifies the signature of this license with the built-in public key. Returns true if it is verified.
	 */
	public boolean verifySignature() throws LicenseException {
		return verifySignature(StringUtils.decodeFromHex(PUBLIC_KEY));
	}

	/**
	 * Verifies the signature of this license with the given public key. Returns true if it is verified.
	 */
	public boolean verifySignature(byte[] publicKey) throws LicenseException {
		// Both values are needed: a license built with the test constructor or by Jackson has no
		// raw properties.
		CCSMAssert.isNotNull(signature, "No signature set for verification");
		CCSMAssert.isNotNull(rawSignedProperties, "Raw license properties needed for signature verification");
		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = LicenseUtil.createKeyFactory().generatePublic(pubKeySpec);
			Signature sig = LicenseUtil.createSignature();
			sig.initVerify(pubKey);
			// Use the raw properties as read from the file rather than re-serializing
			// getAsProperties().
			sig.update(serializePropertiesForSignature(rawSignedProperties));
			return sig.verify(signature);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
			throw new LicenseException("Error verifying license signature: " + e.getMessage(), e);
		}
	}

	/**
	 * Overwrites some license fields with content of environment variables.
	 * <p>
	 * The licensee is always overwritten; the user count and validity only if the values in the environment variables
	 * are lower.
	 */
	public void loadEnvironmentVariableOverwrites() {
		loadEnvironmentVariableOverwrites(System::getenv);
	}

	/** Same as {@link #loadEnvironmentVariableOverwrites()} but for testing. */
	@VisibleForTesting
	void loadEnvironmentVariableOverwrites(Function<String, String> environmentProvider) {
		String licenseeOverride = environmentProvider.apply(LICENSEE_OVERWRITE_ENV_VAR_NAME);
		if (licenseeOverride != null) {
			licensee = licenseeOverride;
		}

		// The default of Integer.MAX_VALUE leaves numUsers unchanged when the variable is absent
		// or not a number. The override can only lower the count.
		numUsers = Math.min(numUsers,
				loadEnvIntOrDefault(environmentProvider, USER_COUNT_OVERWRITE_ENV_VAR_NAME, Integer.MAX_VALUE));

		String validToOverrideString = environmentProvider.apply(VALIDITY_OVERWRITE_ENV_VAR_NAME);
		if (validToOverrideString != null) {
			try {
				LocalDate validToOverride = LocalDate.parse(validToOverrideString);
				// An override date later than the signed validTo is ignored, so the validity can
				// only be shortened.
				if (validToOverride.isBefore(validTo)) {
					validTo = validToOverride;
				}
			} catch (DateTimeParseException e) {
				// ignore invalid value
			}
		}
	}

	/**
	 * Returns the default for both an unset variable and a non-numeric value.
	 */
	private static int loadEnvIntOrDefault(Function<String, String> environmentProvider,
										   String variableName, int defaultValue) {
		String value = environmentProvider.apply(variableName);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// ignore invalid value
			}
		}

		return defaultValue;
	}
}
