package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** Holds a test, its location and the hash of its implementation. */
@IndexValueClass
public class TestImplementation implements Serializable {

	/**
	 * Changing serialized fields needs a new version value, since instances are stored as index
	 * values.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Timestamp of the last commit where the {@link #implementationHash} was changed. Not serialized to JSON.
	 */
	@JsonIgnore
	private long lastImplementationHashChangedTimestamp;

	/** The fully qualified name of the test. */
	@JsonProperty("name")
	protected @NonNull String name;

	/** The location of the test. */
	@JsonProperty("location")
	protected @NonNull TextRegionLocation location;

	/**
	 * The location including any comments directly before the test. This is used to determine when comments got
	 * changed as well.
	 */
	@JsonProperty("locationWithComment")
	protected @NonNull TextRegionLocation locationWithComment;

	/** The hash represents code changes of a method. */
	@JsonProperty("implementationHash")
	protected @NonNull String implementationHash;

	/** The properties of the test. */
	@JsonProperty("properties")
	private @NonNull LinkedHashMap<String, String> properties = new LinkedHashMap<>();

	/** Creates a test, its location and the hash of its implementation. */
	public TestImplementation(@NonNull String name, @NonNull String implementationHash, @NonNull TextRegionLocation location, @NonNull TextRegionLocation locationWithComment) {
		this.name = name;
		this.location = location;
		this.locationWithComment = locationWithComment;
		this.implementationHash = implementationHash;
	}

	/** Returns the fully qualified name of the test. */
	public @NonNull String getName() {
		return name;
	}

	/** Returns the location of the test. */
	public @NonNull TextRegionLocation getLocation() {
		return location;
	}
	
	/** Sets the location of the test. For testing purposes only. */
	@VisibleForTesting
	public void setLocation(@NonNull TextRegionLocation location) {
		this.location = location;
	}

	/**
	 * Returns the location of the test including any comments directly before it. This is used to make sure we
	 * register comment changes as well.
	 */
	public @NonNull TextRegionLocation getLocationWithComment() {
		return locationWithComment;
	}

	/** Returns the timestamp of the last change of the implementation hash. */
	public long getLastImplementationHashChangedTimestamp() {
		return lastImplementationHashChangedTimestamp;
	}

	/** Sets the timestamp of the last change of the implementation hash. */
	public void setLastImplementationHashChangedTimestamp(long lastImplementationHashChangedTimestamp) {
		this.lastImplementationHashChangedTimestamp = lastImplementationHashChangedTimestamp;
	}

	/** Returns the implementation hash of the test. */
	public @NonNull String getImplementationHash() {
		return implementationHash;
	}

	/** Sets the implementationHash of the test. For testing purposes only. */
	@VisibleForTesting
	public void setImplementationHash(@NonNull String implementationHash) {
		this.implementationHash = implementationHash;
	}

	/** Returns the properties of the test. */
	public @NonNull LinkedHashMap<String, String> getProperties() {
		return properties;
	}
}
