package com.melnevo.index.testgap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Representative for a given file containing the {@link MethodInfo}s for all of
 * its methods, keyed by their regions.
 */
@IndexValueClass
public class MethodInfoContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are always plain OffsetBasedRegion instances, so a subclass key with its own equals or
	 * hashCode never ends up in the map.
	 */
	private final HashMap<OffsetBasedRegion, MethodInfo> methodInfosByRegion = new HashMap<>();

	/**
	 * Constructor for an empty container.
	 */
	public MethodInfoContainer() {
		// Intentionally empty.
	}

	/**
	 * Constructor.
	 */
	public MethodInfoContainer(OffsetBasedRegion region, MethodInfo methodInfo) {
		methodInfosByRegion.put(region, methodInfo);
	}

	/**
	 * Serializes the cross annotation infos of all {@link MethodInfo}s in the
	 * index.
	 */
	public byte[] serializeCrossAnnotationInfo() throws StorageException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(output);
		try {
			// The count is written first because the reader loops exactly this many times and has
			// no end marker.
			dataOutputStream.writeInt(methodInfosByRegion.size());
			// Sorting by start and end makes the bytes independent of HashMap iteration order, so
			// equal containers serialize to equal bytes.
			for (OffsetBasedRegion region : CollectionUtils.sort(methodInfosByRegion.keySet(),
					SimpleRegion.START_AND_END_COMPARATOR)) {
				dataOutputStream.writeInt(region.getStart());
				dataOutputStream.writeInt(region.getEnd());
				methodInfosByRegion.get(region).serializeCrossAnnotationInfo(dataOutputStream);
			}
			return output.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Deserializes the cross annotation infos and adds them to the methods in the index.
	 * The index must be deserialized before calling this method.
	 */
	public void deserializeAndAddCrossAnnotationInfo(byte[] input) throws StorageException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			int numRegions = dataInputStream.readInt();
			for (int i = 0; i < numRegions; i++) {
				OffsetBasedRegion region = new OffsetBasedRegion(dataInputStream.readInt(), dataInputStream.readInt());
				// Every region in the input must already have an entry here; an unknown region
				// makes get return null and the call fails. The regions and their order come from
				// the input, not from this map.
				methodInfosByRegion.get(region).readCrossAnnotationInfo(dataInputStream);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns a list of all MethodInfos stored in this container.
	 */
	public List<AssociatedMethodInfo> getAllMethodInfos(String uniformPath) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : methodInfosByRegion.entrySet()) {
			associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, entry.getKey(), entry.getValue()));
		}
		return associatedMethodInfos;
	}

	/** @return true if this container does not keep any data. */
	public boolean isEmpty() {
		return methodInfosByRegion.isEmpty();
	}

	/**
	 * Subclasses of {@link OffsetBasedRegion} are converted to plain
	 * {@link OffsetBasedRegion}s before the lookup, as the keys of this container
	 * are always plain regions.
	 *
	 * @return The {@link MethodInfo} for the passed {@link OffsetBasedRegion}
	 */
	public MethodInfo getMethodInfo(OffsetBasedRegion region) {
		// Exact class comparison rather than instanceof: only a plain region is used as is, and
		// any subclass is rebuilt from start and end so it can match the stored keys.
		if (region.getClass() != OffsetBasedRegion.class) {
			region = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}

		return methodInfosByRegion.get(region);
	}

	/** See {@link #getMethodInfo(OffsetBasedRegion)} */
	public void removeMethodInfo(OffsetBasedRegion region) {
		if (region.getClass() != OffsetBasedRegion.class) {
			region = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}

		methodInfosByRegion.remove(region);
	}

	/** See {@link #getMethodInfo(OffsetBasedRegion)} */
	public void putMethodInfo(OffsetBasedRegion region, MethodInfo methodInfo) {
		if (region.getClass() != OffsetBasedRegion.class) {
			region = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}

		methodInfosByRegion.put(region, methodInfo);
	}

	/** @return The {@link MethodInfo}s stored for every {@link OffsetBasedRegion} */
	public Set<Map.Entry<OffsetBasedRegion, MethodInfo>> entrySet() {
		return methodInfosByRegion.entrySet();
	}

	/** See {@link Map#keySet()} */
	public Set<OffsetBasedRegion> keySet() {
		return methodInfosByRegion.keySet();
	}

	/** Merges the two containers and returns a third. Overriding all already existent keys. */
	public static MethodInfoContainer merge(MethodInfoContainer container, MethodInfoContainer newContainer) {
		MethodInfoContainer mergedContainer = new MethodInfoContainer();
		// The second putAll wins on equal regions. For example, if both containers hold region
		// 10-20, the merged entry is the one from newContainer.
		mergedContainer.methodInfosByRegion.putAll(container.methodInfosByRegion);
		mergedContainer.methodInfosByRegion.putAll(newContainer.methodInfosByRegion);
		return mergedContainer;
	}

	/**
	 * Deserializes the {@link MethodInfoContainer} without cross annotations. They can be obtained from
	 * the {@link MethodInfoIndex}.
	 *
	 * @return The deserialized {@link MethodInfoContainer} or null if the passed bytes are null.
	 */
	public static MethodInfoContainer deserializeWithoutCrossAnnotations(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}

		MethodInfoContainer container = new MethodInfoContainer();
		try (ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(bytes);
			 DataInputStream dataStream = new DataInputStream(byteArrayStream)) {
			// This format carries no count and reads records until the stream is empty. A trailing
			// partial record makes readInt throw, which surfaces as a StorageException.
			while (dataStream.available() > 0) {
				int startOffset = dataStream.readInt();
				int endOffset = dataStream.readInt();
				MethodInfo methodInfo = MethodInfo.deserializeWithoutCrossAnnotationsFrom(dataStream);
				container.methodInfosByRegion.put(new OffsetBasedRegion(startOffset, endOffset), methodInfo);
			}
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}

		return container;
	}

	/** Serializes the {@link MethodInfoContainer} and all of its {@link MethodInfo}s without
	 * the cross annotation section.
	 * 
	 * @return The serialized {@link MethodInfoContainer}.
	 */
	public byte[] serializeWithoutCrossAnnotations() throws StorageException {
		// No count is written here, unlike the cross annotation format, because the reader stops
		// at the end of the bytes.
		try (ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
			 DataOutputStream dataStream = new DataOutputStream(byteArrayStream)) {

			for (OffsetBasedRegion region : CollectionUtils.sort(methodInfosByRegion.keySet(),
					SimpleRegion.START_AND_END_COMPARATOR)) {
				dataStream.writeInt(region.getStart());
				dataStream.writeInt(region.getEnd());

				methodInfosByRegion.get(region).serializeWithoutCrossAnnotationsTo(dataStream);
			}
			return byteArrayStream.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodInfosByRegion);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodInfoContainer other) {
			return Objects.equals(methodInfosByRegion, other.methodInfosByRegion);
		}

		return false;
	}
}
