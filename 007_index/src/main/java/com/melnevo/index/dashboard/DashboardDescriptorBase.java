package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Base class of DashboardDescriptor */
@IndexValueClass(containedInBackup = true)
public abstract class DashboardDescriptorBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Unique ID of Dashboard in the index */
	@JsonProperty("id")
	protected @Nullable UUID id;

	/** User-visible name. */
	@JsonProperty("name")
	public String name;

	/** Group of the dashboard. */
	@JsonProperty("group")
	public @Nullable String group;

	/** Owner of the dashboard. */
	@JsonIgnore
	@Deprecated
	public @Nullable String owner;

	/**
	 * The descriptor as raw JSON string. It is exposed as a {@link JsonNode} under the key "descriptor" during
	 * (de)serialization.
	 */
	@JsonIgnore
	private String descriptorJSON;

	/**
	 * @return The dashboard ID
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * @param id The dashboard ID
	 */
	public void setId(UUID id) {
		this.id = id;
	}

	/** Assigns a new ID to the dashboard. */
	public void generateId() {
		id = UUID.randomUUID();
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #owner */
	public @Nullable String getOwner() {
		return owner;
	}

	/** @see #owner */
	public void setOwner(@Nullable String owner) {
		this.owner = owner;
	}

	/** @see #descriptorJSON */
	@JsonGetter("descriptor")
	public JsonNode getDescriptor() {
		try {
			// The stored string is only ever produced by setDescriptor from a JsonNode, so parsing
			// it back is expected to succeed.
			return JsonUtils.deserializeFromJson(descriptorJSON);
		} catch (JsonSerializationException e) {
			// A parse failure means the stored data breaks that rule, so it is raised as an
			// AssertionError rather than a checked exception.
			throw new AssertionError(
					"We expect that only valid JSON is stored in the dashboard descriptorJSON field!", e);
		}
	}

	/** @see #descriptorJSON */
	public String getDescriptorAsJson() {
		return descriptorJSON;
	}

	/** @see #descriptorJSON */
	@JsonSetter("descriptor")
	public void setDescriptor(JsonNode descriptor) {
		// The descriptor is kept as a JSON string rather than a JsonNode, so the Java-serialized
		// form holds only plain strings.
		descriptorJSON = JsonUtils.serializeToJSON(descriptor);
	}
}
