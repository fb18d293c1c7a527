/*
 * Identifies a method by uniform path plus offset region, and uses both fields for equality,
 * hashing and ordering. Jackson builds it from uniformPath, start and end properties, and a region
 * setter ignores (0,0) regions. toIndexKey and fromIndexKey convert to and from the key format
 * defined by MethodInfoIndex. The nested serializer and deserializer store each location as three
 * ints: the path's abbreviation id, the start offset and the end offset.
 */
package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StringAbbreviationDeserializerBase;
import org.solmerio.engine.persistence.store.util.StringAbbreviationSerializerBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Combines a uniform path and a region to uniquely identify a method in index operations.
 */
@IndexValueClass
public final class MethodLocation implements Comparable<MethodLocation>, Serializable {
	private static final long serialVersionUID = 1;
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * Not final because setRegion may replace the region during JSON deserialization.
	 * JsonUnwrapped puts start and end at the top level of the JSON object.
	 */
	@JsonUnwrapped
	private OffsetBasedRegion region;

	@JsonCreator
	public MethodLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath, @JsonProperty("start") int start, @JsonProperty("end") int end) {
		this.uniformPath = uniformPath;
		this.region = new OffsetBasedRegion(start, end);
	}

	/**
	 * Serialized MethodLocations may contain an empty (0,0) region. To be safe, (0,0) is silently ignored here and
	 * only values from the serialized object that are not (0,0) are set.
	 */
	@JsonSetter("region")
	public void setRegion(OffsetBasedRegion region) {
		// Returning early keeps the region the creator already built from start and end, rather
		// than overwriting it with the empty pair.
		if (region.getStart() == 0 && region.getEnd() == 0) {
			// as described above in the JavaDoc, there may be methodLocations w/o a region set
			return;
		}
		this.region = region;
	}

	public MethodLocation(String uniformPath, OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		this(uniformPath.toString(), region);
	}

	public OffsetBasedRegion getRegion() {
		return region;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public int compareTo(@NonNull MethodLocation o) {
		// Orders by path first and region second. For example, "a/X.java" at [50,60] sorts before
		// "b/Y.java" at [0,5]. nullsFirst places a null argument before any location.
		return Comparator
				.nullsFirst(Comparator.comparing(MethodLocation::getUniformPath)
						.thenComparing(MethodLocation::getRegion))
				.compare(this, o);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal locations land in the same hash bucket when
		// used as map keys.
		return Objects.hash(region, uniformPath);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodLocation other) {
			return Objects.equals(region, other.region) && Objects.equals(uniformPath,
					other.uniformPath);
		}
		return false;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Converts this MethodLocation to a string suitable to be used as an index key.
	 */
	public String toIndexKey() {
		// The key format belongs to MethodInfoIndex. fromIndexKey applies its inverse.
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * Parses an index key into a {@link MethodLocation} object.
	 */
	public static MethodLocation fromIndexKey(String key) {
		// A null key fails this assertion before parsing is attempted.
		CCSMAssert.isNotNull(key,
				"Tried to interpret null as a MethodLocation. This usually happens when you're working with predecessors of MethodInfos, which may contain dummy values with null keys that need to be handled explicitly");
		Pair<String, OffsetBasedRegion> parsedKey = MethodInfoIndex.getUniformPathAndRegionFromKey(key);
		return new MethodLocation(parsedKey.getFirst(), parsedKey.getSecond());
	}

	/**
	 * Serializes {@link MethodLocation}s with abbreviated uniform paths.
	 */
	public static class MethodLocationSerializer extends StringAbbreviationSerializerBase<MethodLocation> {
		public MethodLocationSerializer(StorageStringAbbreviator stringAbbreviator, List<MethodLocation> methodLocations)
				throws StorageException {
			super(stringAbbreviator, methodLocations);
		}

		@Override
		public List<String> getStringsToAbbreviate(@Nullable MethodLocation element) {
			// A null element contributes no strings to the abbreviation table.
			if (element == null) {
				return Collections.emptyList();
			}

			return List.of(element.getUniformPath());
		}

		@Override
		protected byte @NonNull [] serializeToByteArrayInternal(MethodLocation element,
																Map<String, Integer> abbreviationMap) {
			// Writes three consecutive ints. The path is replaced by the id it received after
			// getStringsToAbbreviate registered it.
			return ByteArrayUtils.concat(
					ByteArrayUtils.intToByteArray(abbreviationMap.get(element.uniformPath)),
					ByteArrayUtils.intToByteArray(element.region.getStart()),
					ByteArrayUtils.intToByteArray(element.region.getEnd()));
		}
	}

	/**
	 * Deserializes {@link MethodLocation}s with abbreviated uniform paths.
	 */
	public static class MethodLocationDeserializer extends StringAbbreviationDeserializerBase<MethodLocation> {

		protected MethodLocationDeserializer(StorageStringAbbreviator stringAbbreviator) {
			super(stringAbbreviator);
		}

		/**
		 * Reads only the leading int, which is the path id, so the base class can resolve the
		 * needed paths before the full record is decoded.
		 */
		protected Collection<Integer> extractUnAbbreviationIds(byte[] data, int offset) {
			return List.of(ByteArrayUtils.getIntFromByteArray(data, offset));
		}

		@Override
		protected MethodLocation deserializeFromByteArrayInternal(byte data[], int offset,
																  Map<Integer, String> unAbbreviationMap) {
			// Offsets mirror the serializer layout: id at offset, start at offset + 4, end at
			// offset + 8.
			int uniformPathId = ByteArrayUtils.getIntFromByteArray(data, offset);
			String uniformPath = unAbbreviationMap.get(uniformPathId);
			int start = ByteArrayUtils.getIntFromByteArray(data, offset + Integer.BYTES);
			int end = ByteArrayUtils.getIntFromByteArray(data, offset + 2 * Integer.BYTES);

			// Goes through the int constructor, which builds a fresh region from the decoded
			// offsets.
			return new MethodLocation(uniformPath, start, end);
		}
	}
}
