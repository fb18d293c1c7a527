package com.melnevo.index.search;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jspecify.annotations.Nullable;

/**
 * Index that persists {@link SearchToken}s grouped by their {@link SearchSource}.
 */
@Index(name = CodeSearchIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
        EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {SearchToken.class})
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

    /** Index name of the code search index. */
    public static final String INDEX_NAME = "code-search-base";

    /** The token texts exceeding this limit are not indexed. */
    private static final int MAX_TOKEN_LENGTH = 128;

    /** Constructor */
    public CodeSearchIndex(IStore store) {
        super(store);
    }

    /**
     * Stores new {@link SearchToken}s in the index.
     * Calling this method again for a {@link SearchSource} leads to all existing {@link SearchToken}s for a
     * {@link SearchSource} being overwritten.
     */
    public void storeTokens(List<SearchToken> tokens) throws StorageException {
        // Source names are abbreviated once for the whole batch so each key costs one map lookup
        // instead of a store round trip per token.
        Map<String, Integer> sourceNameAbbreviationMap =
                store.getAbbreviator().buildAbbreviationMap(
                        CollectionUtils.mapToSet(tokens, SearchToken::getSourceName));

        // Tokens are grouped by their 5-byte key, so all tokens of one source end up in a single
        // stored value; a later call for the same source replaces that value as a whole.
        ListMap<ByteArrayWrapper, SearchToken> multiMap = new ListMap<>();
        for (SearchToken token : tokens) {
            // Do not index tokens that exceed the token length limit
            if (token.getText()
                    .length() > MAX_TOKEN_LENGTH) {
                // Skipped tokens never reach the store, so a source whose tokens are all longer
                // than 128 characters gets no key at all and any previous value for it stays in
                // place.
                continue;
            }
            byte[] tokenKey = makeKey(token.getSourceType(),
                    sourceNameAbbreviationMap.get(token.getSourceName()));
            multiMap.add(new ByteArrayWrapper(tokenKey), token);
        }

        PairList<byte[], byte[]> keysValues = new PairList<>();
        // The null abbreviator writes no source bytes per token, because type and source name are
        // already encoded in the key.
        for (ByteArrayWrapper key : multiMap.getKeys()) {
            // Dont abbreviate here because we already performed the abbreviation and do not want to re-build the
            // abbreviation map for each token
            keysValues.add(key.getBytes(),
                    serializeTokens(multiMap.getCollection(key), (StorageStringAbbreviator) null));
        }

        // An empty batch, or one where every token was skipped, issues no store write.
        if (!keysValues.isEmpty()) {
            store.put(keysValues);
        }
    }

    /**
     * Removes all {@link SearchToken}s with the given {@link ESearchTokenSourceType} and the given sources
     * (i.e. source paths) from the index.
     */
    public void removeSources(ESearchTokenSourceType sourceType, List<String> sources) throws StorageException {
        // The keys are rebuilt exactly as storeTokens builds them, so removal only matches entries
        // written with the same source type.
        Map<String, Integer> sourceAbbreviationMap = store.getAbbreviator().buildAbbreviationMap(new HashSet<>(sources));
        store.remove(CollectionUtils.map(sources, source -> makeKey(sourceType, sourceAbbreviationMap.get(source))));
    }

    /**
     * Creates the byte array key for a {@link SearchToken} key consisting of {@link ESearchTokenSourceType} encoding
     * and abbreviated source file identifier of the {@link SearchToken}.
     */
    private static byte[] makeKey(ESearchTokenSourceType sourceType, int abbreviatedSourceId) {
        //  0       1                               5
        // [TYPE]  [SOURCE_ID]
        byte[] result = new byte[5];
        // Key layout is one type byte followed by the 4-byte abbreviated source id at offset 1;
        // parseKeys reads the id back from that same offset.
        result[0] = sourceType.getEncodingByte();
        ByteArrayUtils.storeIntInArray(abbreviatedSourceId, result, 1);
        return result;
    }

    /**
     * Parses multiple token keys into their {@link SearchSource}s.
     */
    List<SearchSource> parseKeys(List<StorageKey> tokenKeys) throws StorageException {
        // All ids are collected first so that unabbreviation takes one batched lookup instead of
        // one per key.
        List<byte[]> keys = CollectionUtils.map(tokenKeys, StorageKey::getKey);
        List<Integer> sourceNameIds =
                CollectionUtils.map(keys, key -> ByteArrayUtils.getIntFromByteArray(key, 1));

        Map<Integer, String> unabbreviatedStrings = store.getAbbreviator().buildUnabbreviationMap(new HashSet<>(
                sourceNameIds));

        List<SearchSource> searchSources = new ArrayList<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            // Byte 0 of each key holds the source type and the id list is index-aligned with keys,
            // so position i of the result corresponds to key i.
            searchSources.add(new SearchSource(ESearchTokenSourceType.fromEncodingByte(keys.get(i)[0]),
                    unabbreviatedStrings.get(sourceNameIds.get(i))));
        }
        return searchSources;
    }

    /**
     * Returns all {@link SearchToken}s of given {@link SearchSource}s from the index.
     */
    public List<SearchToken> getTokensBySource(Collection<SearchSource> sources) throws StorageException {
        return getTokensBySource(sources, store, null, store.getAbbreviator());
    }

    /**
     * Returns all {@link SearchToken}s of given {@link SearchSource}s from the index store.
     */
    /*package*/
    static List<SearchToken> getTokensBySource(Collection<SearchSource> sources, IStore store, byte[] prefix,
            StorageStringAbbreviator abbreviator) throws StorageException {
        List<SearchSource> sourcesList = new ArrayList<>(sources);
        Map<String, Integer> sourceNameAbbreviationMap =
                abbreviator.buildAbbreviationMap(CollectionUtils.mapToSet(sources, SearchSource::getSourceName));

        List<byte[]> keys = CollectionUtils.map(sourcesList,
                source -> makeKey(source.getSourceType(), sourceNameAbbreviationMap.get(source.getSourceName())));
        // A prefix is prepended to every key, so the caller must pass the prefix the entries were
        // stored under or the lookups will miss.
        if (prefix != null) {
            keys = CollectionUtils.map(keys, key -> ByteArrayUtils.concat(prefix, key));
        }
        List<byte[]> rawData = store.get(keys);

        List<SearchToken> result = new ArrayList<>();
        // rawData is read by the same index as sourcesList, which relies on store.get returning
        // one entry per requested key in request order; a missing entry is deserialized to an
        // empty list.
        for (int i = 0; i < sourcesList.size(); i++) {
            // The known source is passed in, so the type byte and id are not read from the value;
            // this matches values written without per-token source data.
            result.addAll(deserializeTokens(rawData.get(i), sourcesList.get(i),
                            // Do not abbreviate because we did the abbreviation already here
                            null));
        }
        return result;
    }

    /** Retrieves the given keys from the underlying store. */
    /*package*/ List<byte[]> getRawData(List<byte[]> keys) throws StorageException {
        return store.get(keys);
    }

    /** Serializes the given list of {@link SearchToken}s. */
    /*package*/
    static byte[] serializeTokens(List<SearchToken> tokens,
            @Nullable StorageStringAbbreviator sourceStringAbbreviator) throws StorageException {
        Map<String, Integer> sourceNameAbbreviationMap;
        if (sourceStringAbbreviator == null) {
            sourceNameAbbreviationMap = null;
        } else {
            sourceNameAbbreviationMap = sourceStringAbbreviator.buildAbbreviationMap(
                    CollectionUtils.mapToSet(tokens, SearchToken::getSourceName));
        }

        // When no abbreviator is given, nothing is written after significance; the reader must
        // then be given a source, or it will try to read bytes that were never written.
        ISourceWriter sourceWriter = (dos, token) -> {
            if (sourceNameAbbreviationMap != null) {
                dos.writeByte((token.getSourceType()).getEncodingByte());
                dos.writeInt(sourceNameAbbreviationMap.get(token.getSourceName()));
            }
        };
        return serializeTokensInternal(tokens, sourceWriter);
    }

    /**
     * Serializes the given list of {@link SearchToken}s for the given {@link SearchSource} using a pre-built
     * abbreviation map that is already available for the relevant source names.
     * <p>
     * This method avoids rebuilding the abbreviation map per invocation by accepting a pre-built map,
     * which is particularly useful when writing many chunks in a single operation.
     * <p>
     * <b>Note:</b> The prebuilt abbreviation map must contain all unique source names from the provided tokens,
     * otherwise, this method will throw an IOException.
     *
     * @param tokens                  the tokens to serialize
     * @param prebuiltAbbreviationMap pre-built abbreviation map containing all source names
     * @return the serialized byte array
     * @throws StorageException if serialization fails
     */
    /*package*/
    static byte[] serializeTokens(List<SearchToken> tokens,
            Map<String, Integer> prebuiltAbbreviationMap) throws StorageException {
        ISourceWriter sourceWriter = (dos, token) -> {
            // A null map produces the same source-less format as the null-abbreviator overload.
            if (prebuiltAbbreviationMap == null) {
                return;
            }
            dos.writeByte((token.getSourceType()).getEncodingByte());
            Integer abbreviatedId = prebuiltAbbreviationMap.get(token.getSourceName());
            // A missing id fails the whole serialization instead of writing a wrong or partial
            // record.
            if (abbreviatedId == null) {
                throw new IOException("Source name '" + token.getSourceName() +
                        "' not found in prebuilt abbreviation map");
            }
            dos.writeInt(abbreviatedId);
        };
        return serializeTokensInternal(tokens, sourceWriter);
    }

    /**
     * Internal helper shared by both {@code serializeTokens} overloads. Sorts the token list in-place by offset/text
     * and writes the tokens.
     */
    private static byte[] serializeTokensInternal(List<SearchToken> tokens,
            ISourceWriter sourceWriter) throws StorageException {
        // Tokens are sorted by offset and then text.
        tokens.sort(Comparator.comparingLong(SearchToken::getOffset).thenComparing(SearchToken::getText));
        StringPoolSerializer stringPoolSerializer = new StringPoolSerializer() {
            @Override
            protected void serializeData(DataOutputStream dos) throws IOException {
                dos.writeInt(tokens.size());
                for (SearchToken token : tokens) {
                    writeToken(dos, token);
                }
            }

            // Token record layout: pooled text id, 4-byte offset, 1-byte significance, then an
            // optional type byte and 4-byte source id. extractSourceNameIds skips fields using
            // exactly this layout.
            private void writeToken(DataOutputStream dos, SearchToken token) throws IOException {
              // IMPORTANT: Make sure to keep the source serialization at the very end of the
              // token serialization
              // This allows us to stop reading the byte array correctly when ignoring the source
                writeString(token.getText(), dos);
                dos.writeInt(token.getOffset());
                dos.writeByte(token.getSignificance());
                sourceWriter.writeSource(dos, token);
            }
        };
        // Every text must be in the pool before serialize runs, because writeString writes only
        // the pool id.
        fillStringPool(tokens, stringPoolSerializer);
        return stringPoolSerializer.serialize();
    }

    /**
     * Fills the string pool serializer.
     */
    private static void fillStringPool(List<SearchToken> tokens, StringPoolSerializer stringPoolSerializer) {
        for (SearchToken token : tokens) {
            stringPoolSerializer.addString(token.getText());
        }
    }

    /**
     * Deserializes the given byte array into a list of {@link SearchToken}s.
     */
    /*package*/
    static List<SearchToken> deserializeTokens(byte[] value, @Nullable SearchSource source,
            @Nullable StorageStringAbbreviator sourceStringAbbreviator) {
        if (value == null) {
            return new ArrayList<>();
        }
        // Without a source, each token's name id has to be unabbreviated, so at least one of the
        // two is required.
        if (source == null && sourceStringAbbreviator == null) {
            throw new AssertionError("Either source or sourceStringAbbreviator must be non-null!");
        }

        ISourceResolver sourceResolver = (sourceType, sourceNameId) -> {
            if (source != null) {
                return source.getSourceName();
            }
            try {
                return sourceStringAbbreviator.unabbreviate(sourceNameId);
            } catch (StorageException e) {
                throw new IOException(
                        "Unabbreviation failed, which should actually never happen: " + e.getMessage(), e);
            }
        };

        // Passing a non-null source makes the reader skip per-token source fields, so this only
        // matches values written without them.
        return deserializeTokensInternal(value, source, sourceResolver);
    }

    /**
     * Extracts only all (abbreviated) source name ids from a serialized {@link SearchToken} byte array.
     * This is so that a caller can separately provide all deserialization context (i.e. pre-build the un-abbreviation
     * map)
     * before doing the actual deserialization in {@link #deserializeTokens(byte[], Map)}.
     */
    /*package*/ static void extractSourceNameIds(byte[] value, Set<Integer> out) {
        if (value == null) {
            return;
        }
        try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(value))) {
            // The pool is skipped field by field with readUTF, which relies on
            // StringPoolDeserializer writing an int count followed by UTF strings. The per-token
            // read below assumes every token carries source fields; it misreads values written
            // without them.
            int stringPoolSize = din.readInt();
            for (int i = 0; i < stringPoolSize; i++) {
                din.readUTF();
            }

            int numberOfTokens = din.readInt();
            for (int i = 0; i < numberOfTokens; i++) {
                // Skipping these fields depends on the exact record layout written by writeToken.
                din.readInt(); // token string id
                din.readInt(); // offset
                din.readByte(); // significance
                din.readByte(); // source type
                int sourceNameId = din.readInt(); // source name id
                out.add(sourceNameId);
            }
        } catch (IOException e) {
            // Reading in-memory array should not fail
            throw new AssertionError("Working in memory should not allow this!", e);
        }
    }

    /**
     * Deserializes the given byte array into a list of {@link SearchToken}s using a prepared un-abbreviation map
     * that is built by the caller (allows pre-building the map only once for a group of byte arrays).
     * <p>
     * Use {@link #extractSourceNameIds(byte[], Set)} to obtain the set of used source name IDs first, these can then
     * be provided to the abbreviator to build the id->String unabbreviation map used for deserialization.
     * <p>
     * <b>Note:</b> The prebuilt unabbreviation map must contain an entry this byte array requires,
     * otherwise, this method will throw an IOException.
     * @see #extractSourceNameIds(byte[], Set)
     */
    /*package*/
    static List<SearchToken> deserializeTokens(byte @Nullable [] value,
            Map<Integer, String> prebuiltUnabbreviationMap) {
        if (value == null) {
            return new ArrayList<>();
        }

        // Implement resolution via prebuilt map; no need for source object.
        CCSMAssert.isNotNull(prebuiltUnabbreviationMap);
        // Only the prebuilt map is consulted, so an id missing from it raises an IOException
        // instead of triggering a store lookup.
        ISourceResolver sourceResolver = (sourceType, sourceNameId) -> {
            String name = prebuiltUnabbreviationMap.get(sourceNameId);
            if (name == null) {
                throw new IOException("Source name ID " + sourceNameId
                        + " not found in prebuilt unabbreviation map");
            }
            return name;
        };
        return deserializeTokensInternal(value, null, sourceResolver);
    }

    /**
     * Internal deserialization shared by both {@code deserializeTokens} variants. A {@code null} {@code source}
     * indicates that the serialized data contains per-token source information (encoding byte +
     * abbreviated source name in each token); otherwise the provided {@code source} is used for all tokens
     * so its stored values are ignored.
     */
    private static List<SearchToken> deserializeTokensInternal(byte[] value, @Nullable SearchSource source,
            ISourceResolver sourceResolver) {
        List<SearchToken> result = new ArrayList<>();
        new StringPoolDeserializer() {
            @Override
            protected void deserializeData(DataInputStream din) throws IOException {
                int numberOfTokens = din.readInt();
                for (int i = 0; i < numberOfTokens; i++) {
                    result.add(readSearchToken(din));
                }
            }

            private SearchToken readSearchToken(DataInputStream din) throws IOException {
                String text = readString(din);
                int offset = din.readInt();
                byte significance = din.readByte();
                final ESearchTokenSourceType sourceType;
                String sourceName;
                // With a null source, each record is assumed to end with a type byte and a source
                // id; the order of these fields must match writeToken.
                if (source == null) {
                    // Each token carries its own encoding byte + abbreviated source name id
                    sourceType = ESearchTokenSourceType.fromEncodingByte(din.readByte());
                    int sourceNameId = din.readInt();
                    sourceName = sourceResolver.resolveSourceName(sourceType, sourceNameId);
                } else {
                    sourceType = source.getSourceType();
                    sourceName = source.getSourceName();
                }
                return new SearchToken(text, sourceType, sourceName, offset, significance);
            }
        }.deserialize(value);
        return result;
    }

    @FunctionalInterface
    private interface ISourceWriter {
        void writeSource(DataOutputStream dos, SearchToken token) throws IOException;
    }

    @FunctionalInterface
    private interface ISourceResolver {
        String resolveSourceName(ESearchTokenSourceType sourceType, int sourceNameId) throws IOException;
    }
}
