package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class represents a storage key of an entity in the data storage, e.g. the path of a file,
 * or the identifier of a test case. It is defined on top of strings so that such keys may
 * be transformed to strings and vice versa.
 */
public class V48StorageKey extends V48ByteArrayWrapper {

    /** serial version UID */
    private static final long serialVersionUID = 1;

    /**
     * Creates a storage key from the binary representation of the bytes.
     */
    public V48StorageKey(byte[] key) {
        // The byte array is passed on to the base class without a copy being made here.
        super(key);
    }

    /**
     * Creates a storage key from the bytes of the given string.
     */
    public V48StorageKey(String key) {
        // This and getAsString() use the same string to byte conversion, so a key made from a
        // string gives the same string back.
        super(StringUtils.stringToBytes(key));
    }

    /**
     * Returns the bytes representing this key.
     */
    public byte[] getKey() {
        return getBytes();
    }

    /**
     * Returns this key as string.
     */
    public String getAsString() {
        return StringUtils.bytesToString(array);
    }

    /**
     * Returns this key as string, i.e. a shortcut to {@link #getAsString()}.
     */
    @Override
    public String toString() {
        // Delta toString() output lists keys through this method, so keys print as plain strings.
        return getAsString();
    }

    /**
     * Creates a list of {@link V48StorageKey}s from a list of string keys.
     */
    public static List<V48StorageKey> convertFromStringKeys(Collection<String> paths) {
        // The keys keep the order of the given collection. It is the same as the private
        // conversion in the key delta class.
        List<V48StorageKey> result = new ArrayList<>();
        for (String path : paths) {
            result.add(new V48StorageKey(path));
        }
        return result;
    }
}
