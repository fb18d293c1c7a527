package org.solmerio.lib.commons.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.error.FormatException;

/**
 * A version consisting of major, minor and patch number, e.g. "7.4.1". Versions are ordered by major, then minor,
 * then patch number.
 */
public final class Version implements Comparable<Version> {

	/** Pattern of parseable versions: "major.minor" with optional ".patch". */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

	/** Orders by major, minor and patch number. */
	private static final Comparator<Version> COMPARATOR = Comparator.comparingInt(Version::getMajor)
			.thenComparingInt(Version::getMinor).thenComparingInt(Version::getPatch);

	/** The major version number. */
	private final int major;

	/** The minor version number. */
	private final int minor;

	/** The patch version number. */
	private final int patch;

	/** Constructor for a version with patch number 0. */
	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	/** Constructor. */
	@JsonCreator
	public Version(@JsonProperty("major") int major, @JsonProperty("minor") int minor,
			@JsonProperty("patch") int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Parses a version of the form "major.minor" or "major.minor.patch" (surrounding whitespace is ignored).
	 *
	 * @throws FormatException
	 * 		if the string has another form
	 */
	public static Version parseVersion(String versionString) throws FormatException {
		Matcher matcher = VERSION_PATTERN.matcher(versionString.trim());
		if (!matcher.matches()) {
			throw new FormatException("Invalid version string: '" + versionString + "'");
		}
		try {
			int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
			return new Version(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), patch);
		} catch (NumberFormatException e) {
			throw new FormatException("Version number too large in '" + versionString + "'");
		}
	}

	/** Returns the major version number. */
	@JsonGetter("major")
	public int getMajor() {
		return major;
	}

	/** Returns the minor version number. */
	@JsonGetter("minor")
	public int getMinor() {
		return minor;
	}

	/** Returns the patch version number. */
	@JsonGetter("patch")
	public int getPatch() {
		return patch;
	}

	/** Returns whether this version is the same as or newer than the given one. */
	public boolean isGreaterOrEqual(Version other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(Version other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version version && major == version.major && minor == version.minor
				&& patch == version.patch;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	/** Returns "major.minor.patch", including a patch number of 0. */
	public String toFullString() {
		return major + "." + minor + "." + patch;
	}

	/** Returns "major.minor", followed by ".patch" if the patch number is not 0. */
	@Override
	public String toString() {
		if (patch == 0) {
			return major + "." + minor;
		}
		return toFullString();
	}
}
