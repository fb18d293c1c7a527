/*
 * Converts lists of method taint graphs to and from byte arrays with Kryo, which is the format the
 * taint graph index stores for each uniform path. Each thread gets its own Kryo instance and its
 * own reusable output buffer through thread-locals, and serialize and deserialize always go
 * through these. Every class that can occur inside a stored graph is registered in createKryo.
 * Registration without an explicit ID hands out numeric IDs in call order, so the order of
 * register calls must stay the same for data written earlier to be read back.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.DefaultSerializers;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphRemoteFunctionCallSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Utilities to serialize and deserialize summarized taint graphs.
 */
public class MethodTaintGraphSerializationUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Kryo instances are not thread-safe, so each thread lazily gets one built by createKryo on
	 * first use.
	 */
	private static final ThreadLocal<Kryo> KRYOS = ThreadLocal.withInitial(MethodTaintGraphSerializationUtils::createKryo);

	/**
	 * Per-thread buffer that starts at 4096 bytes; a maximum of -1 lets it grow without limit, so
	 * large graph lists never overflow it.
	 */
	private static final ThreadLocal<Output> OUTPUTS = ThreadLocal.withInitial(() -> new Output(4096, -1));

	/** Creates a {@link Kryo} instance for use in this utility class. */
	@VisibleForTesting
	public static Kryo createKryo() {
		Kryo kryo = new Kryo();
		// Reference tracking writes an object reached from several places only once and restores
		// it as one shared instance, which keeps shared nodes and cycles in a graph intact.
		kryo.setReferences(true);
		// Uses a no-arg constructor where one exists and otherwise falls back to Objenesis, which
		// creates objects without running any constructor. This is needed for classes such as
		// MethodCallInputValueReference, which only have constructors taking arguments.
		kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		// Arrays
		kryo.register(Arrays.asList("").getClass(), new DefaultSerializers.ArraysAsListSerializer());

		// Collection wrappers from Collections
		kryo.register(Collections.EMPTY_LIST.getClass(), new DefaultSerializers.CollectionsEmptyListSerializer());
		kryo.register(Collections.EMPTY_MAP.getClass(), new DefaultSerializers.CollectionsEmptyMapSerializer());
		kryo.register(Collections.EMPTY_SET.getClass(), new DefaultSerializers.CollectionsEmptySetSerializer());
		// These JDK collection and enum-set types need dedicated serializers because their classes
		// cannot be rebuilt through a normal constructor.
		kryo.register(EnumSet.class, new DefaultSerializers.EnumSetSerializer());

		// Classes used by the method taint graph data structure
		kryo.register(ArrayList.class);
		kryo.register(HashMap.class);
		kryo.register(HashSet.class);
		kryo.register(Object[].class);
		kryo.register(Pair.class);
		kryo.register(PairList.class);
		kryo.register(TextRegionLocation.class);
		// Inserting or reordering any entry shifts the IDs of every later class and breaks reading
		// graphs that are already stored.
		kryo.register(MethodTaintGraphWithPaths.class);
		kryo.register(MethodTaintGraph.class);
		kryo.register(MethodCallInputValueReference.class);
		kryo.register(MethodCallReference.class);
		kryo.register(MethodCallReturnValueReference.class);
		kryo.register(TaintGraphField.class);
		kryo.register(TaintGraphParameter.class);
		kryo.register(TaintGraphParameter.EParameterModifier.class);
		kryo.register(TaintGraphSink.class);
		kryo.register(TaintGraphSource.class);
		kryo.register(VariableTaintGraphReference.class);
		kryo.register(MethodCallInputValueReference.EInputParameterType.class);
		kryo.register(MethodCallReturnValueReference.EReturnParameterType.class);
		kryo.register(ETaintSinkType.class);
		kryo.register(TaintGraphReferenceBase.EReferenceType.class);
		kryo.register(TaintGraphRemoteFunctionCallSource.class);
		return kryo;
	}

	/** Serializes a list of method taint graphs. */
	public static <T extends MethodTaintGraph> byte[] serialize(ArrayList<T> graphs) {
		Output output = OUTPUTS.get();
		// The buffer is reused by every call on this thread, so reset drops the bytes of the
		// previous call; toBytes copies the written part, so the returned array survives the next
		// reset.
		output.reset();
		KRYOS.get().writeObject(output, graphs);
		return output.toBytes();
	}

	/** Deserializes a list of method taint graphs. */
	public static <T extends MethodTaintGraph> ArrayList<T> deserialize(byte[] data) {
		try {
			// Reads with the root class given explicitly, which matches writeObject in serialize
			// because that writes no class info for the root; the element type T is unchecked and
			// comes from whatever was stored.
			return KRYOS.get().readObject(new Input(data), ArrayList.class);
		} catch (KryoException e) {
			// Logs the whole input as Base64 for diagnosis and then rethrows, so callers still see
			// the failure.
			LOGGER.error("Deserialization failed: {}", Base64.getEncoder().encodeToString(data), e);
			throw e;
		}
	}
}
