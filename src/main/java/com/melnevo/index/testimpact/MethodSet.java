package com.melnevo.index.testimpact;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The set of methods executed by one test (coverage unit), with the timestamp of the coverage it stems from. It is
 * stored in the {@link CoverageUnitToMethodsMapIndex} in a compact binary form: the timestamp followed by pairs of the
 * abbreviated uniform path and the id of each method.
 */
public class MethodSet implements Iterable<MethodId> {

	/** Bytes of one serialized method: path abbreviation and method id. */
	private static final int BYTES_PER_METHOD = 2 * Integer.BYTES;

	/** The timestamp of the coverage the set stems from. */
	private final long timestamp;

	/** The methods. */
	private final Set<MethodId> methods;

	/** Creates an empty set. */
	public MethodSet(long timestamp) {
		this(timestamp, new HashSet<>());
	}

	/** Creates a set of the given methods. */
	public MethodSet(long timestamp, Collection<MethodId> methods) {
		this.timestamp = timestamp;
		this.methods = new HashSet<>(methods);
	}

	/** Returns the methods of the first set that are not in the second set, with the timestamp of the first set. */
	public static MethodSet getRelativeComplement(MethodSet first, MethodSet second) {
		MethodSet result = new MethodSet(first.timestamp, first.methods);
		result.methods.removeAll(second.methods);
		return result;
	}

	/** Returns the union of both sets, with the later timestamp of both. */
	public static MethodSet merge(MethodSet first, MethodSet second) {
		MethodSet result = new MethodSet(Math.max(first.timestamp, second.timestamp), first.methods);
		result.methods.addAll(second.methods);
		return result;
	}

	/**
	 * Replaces each method by the one the given function maps it to; methods mapped to an empty {@link Optional} are
	 * removed. Returns whether the set changed.
	 */
	public boolean transform(FunctionWithException<MethodId, Optional<MethodId>, StorageException> mapping)
			throws StorageException {
		Set<MethodId> transformed = new HashSet<>();
		for (MethodId method : methods) {
			mapping.apply(method).ifPresent(transformed::add);
		}
		if (transformed.equals(methods)) {
			return false;
		}
		methods.clear();
		methods.addAll(transformed);
		return true;
	}

	/** Returns whether the set holds no method. */
	public boolean isEmpty() {
		return methods.isEmpty();
	}

	/** Returns a new set of the methods. */
	public Set<MethodId> toSet() {
		return new HashSet<>(methods);
	}

	@Override
	public Iterator<MethodId> iterator() {
		return methods.iterator();
	}

	/** Serializes the set, abbreviating the uniform paths with the given abbreviator. */
	public byte[] serialize(StorageStringAbbreviator abbreviator) throws StorageException {
		List<MethodId> sortedMethods = new ArrayList<>(methods);
		sortedMethods.sort(Comparator.comparing(MethodId::getUniformPath).thenComparingInt(MethodId::getId));
		List<String> paths = new ArrayList<>();
		for (MethodId method : sortedMethods) {
			paths.add(method.getUniformPath());
		}
		Map<String, Integer> abbreviations = abbreviator.buildAbbreviationMap(paths);
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES + sortedMethods.size() * BYTES_PER_METHOD);
		buffer.putLong(timestamp);
		for (MethodId method : sortedMethods) {
			buffer.putInt(abbreviations.get(method.getUniformPath()));
			buffer.putInt(method.getId());
		}
		return buffer.array();
	}

	/**
	 * Deserializes a set written by {@link #serialize(StorageStringAbbreviator)}; returns <code>null</code> for a
	 * <code>null</code> value (no stored set).
	 */
	public static @Nullable MethodSet deserialize(byte @Nullable [] value, StorageStringAbbreviator abbreviator)
			throws StorageException {
		if (value == null) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(value);
		long timestamp = buffer.getLong();
		int methodCount = buffer.remaining() / BYTES_PER_METHOD;
		int[] pathIds = new int[methodCount];
		int[] methodIds = new int[methodCount];
		Set<Integer> distinctPathIds = new HashSet<>();
		for (int i = 0; i < methodCount; i++) {
			pathIds[i] = buffer.getInt();
			methodIds[i] = buffer.getInt();
			distinctPathIds.add(pathIds[i]);
		}
		Map<Integer, String> paths = abbreviator.buildUnabbreviationMap(distinctPathIds);
		List<MethodId> methods = new ArrayList<>(methodCount);
		for (int i = 0; i < methodCount; i++) {
			methods.add(MethodIdPool.getOrCreate(paths.get(pathIds[i]), methodIds[i]));
		}
		return new MethodSet(timestamp, methods);
	}

	@Override
	public String toString() {
		return methods + " @" + timestamp;
	}
}
