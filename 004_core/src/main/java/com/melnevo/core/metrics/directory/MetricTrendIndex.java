package com.melnevo.core.metrics.directory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index for metric values for all paths (files, directories, entities). The values are 1-dimensional and
 * correspond to those stored in {@link MetricDirectoryIndex} without the child metrics.
 */
@Index(name = "(dynamic)", options = EStorageOption.COMMIT_ISOLATED, valueClasses = byte[].class)
public class MetricTrendIndex
		extends TrendIndexBase<Object[]>
		implements IProjectIndexWithDynamicName {

	/** The index file name */
	public static final String INDEX_NAME = "metric-trend";

	/** Index instance name, set via {@link #setName}. */
	private String indexInstanceName;

	/**
	 * The instance name is null until setName is called, and getName returns it unchanged.
	 */
	public MetricTrendIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

	@Override
	public void setName(String instanceName) {
		indexInstanceName = instanceName;
	}

	@Override
	protected Object[] bytesToValue(byte[] value) throws StorageException {
		// Reading mirrors valueToBytes: one object array serialized through
		// MetricsSerializationUtils.
		try (var dis = new DataInputStream(new ByteArrayInputStream(value))) {
			return MetricsSerializationUtils.readObjectArray(dis);
		} catch (IOException e) {
			// I/O failures on the in-memory stream are wrapped as StorageException, to fit the
			// index contract.
			throw new StorageException(e);
		}
	}

	@Override
	protected byte[] valueToBytes(Object[] value) throws StorageException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(bos)
		) {
			MetricsSerializationUtils.writeObjectArray(value, dos);
			// Flushing makes sure all buffered data from the DataOutputStream is in bos before its
			// bytes are taken.
			dos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
