package com.melnevo.service.ai.embedding_cache;

import com.melnevo.core.ai.Aggregator;
import com.melnevo.core.ai.EmbeddingModelInputSplitter;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.ai.embedding_cache.EmbeddingCacheIndex;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Splits large amounts of texts into batches and embeds them while utilizing the Melnevo AI embedding cache.
 */
public class SplittingEmbedderWithCaching {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Placeholder that is embedded instead of empty inputs.
     */
    private static final String EMPTY_INPUT_PLACEHOLDER = "empty";

    /**
     * Maximum number of input tokens per embedding invocation.
     */
    private static final int MAX_TOTAL_TOKENS_PER_BATCH = 131072;

    /**
     * Maximum number of input tokens per embedding chunk. Longer documents are split into chunks of at most this size.
     */
    private static final int MAX_TOKENS_PER_INPUT_CHUNK = 8192;

    /**
     * Maximum number of input documents per embedding invocation.
     */
    private static final int MAX_EMBEDDING_BATCH_SIZE = 100;

    /**
     * We always merge the embeddings by aggregating using the mean
     */
    private static final Aggregator<float[]> AGGREGATOR = Aggregator.FLOAT_MEAN_POOLING;


    private final EmbeddingCacheIndex cacheIndex;
    private final EmbeddingModelInputSplitter<float[]> splitter;

    /** Collector for the outputs of {@link #computeEmbeddings(EmbeddingModel, List)} */
    public record EmbeddingComputationResult(Map<String, float[]> embeddingsByText, int cacheHits, int cacheMisses,
                                             int failedEmbeddings) {
    }

    /** Constructed instance specialized for `float[]` embeddings */
    public SplittingEmbedderWithCaching(EmbeddingCacheIndex cacheIndex) {
        this.cacheIndex = cacheIndex;
        this.splitter = new EmbeddingModelInputSplitter<>(
            MAX_TOKENS_PER_INPUT_CHUNK,
            MAX_TOTAL_TOKENS_PER_BATCH,
            MAX_EMBEDDING_BATCH_SIZE,
            AGGREGATOR
        );
    }

    /**
     * Computes and returns embeddings for the given list of texts,
     * leveraging the embedding cache and splitting and merging larger text objects.
     */
    public EmbeddingComputationResult computeEmbeddings(
        EmbeddingModel model, List<String> texts
    ) throws StorageException {
        String modelName = resolveCacheNamespace(model);
        PreparedInputs inputs = prepareInputs(texts);
        Map<String, float @Nullable []> cached = cacheIndex.getEmbeddings(modelName, inputs.distinctHashes());
        List<String> missingInputHashes = collectHashesToEmbedWithInvalidation(model, cached, inputs.distinctHashes());

        Map<String, float[]> freshlyEmbeddedInputs = embedMissing(model, missingInputHashes, inputs.hashToContent());
        // Only successfully embedded inputs are written; failed ones stay absent and are tried
        // again on the next call.
        cacheIndex.putEmbeddings(modelName, freshlyEmbeddedInputs);

        // Statistics are counted per input text, not per distinct hash. Two equal texts that are
        // both cached therefore count as 2 hits.
        return buildResultWithStats(texts, inputs.contentHashes(), cached, freshlyEmbeddedInputs);
    }

    /**
     * Replaces empty strings with a placeholder and computes the hashes.
     */
    private static PreparedInputs prepareInputs(List<String> texts) {
        // Empty strings are replaced before hashing, so "" and the literal text "empty" share a
        // hash and a cache entry.
        List<String> contents = texts.stream().map(SplittingEmbedderWithCaching::replaceEmpty).toList();
        List<String> contentHashes = contents.stream().map(SplittingEmbedderWithCaching::hashContent).toList();
        // Identical texts share a hash, so each distinct content is fetched and embedded only
        // once.
        Set<String> distinctHashes = Set.copyOf(contentHashes);
        // Duplicate hashes map to identical content, so it does not matter which pair the zip
        // keeps.
        Map<String, String> hashToContentMap = CollectionUtils.zipAsMap(contentHashes, contents);
        return new PreparedInputs(contentHashes, distinctHashes, hashToContentMap);
    }

    /**
     * Determines the input hashes for which embeddings need to be computed because they are either not present in the
     * cache or the cached embedding has the wrong dimension.
     */
    private static List<String> collectHashesToEmbedWithInvalidation(
        EmbeddingModel model, Map<String, float @Nullable []> cachedEmbeddings, Set<String> distinctHashes
    ) {
        int expectedDimension = resolveExpectedDimension(model, cachedEmbeddings);
        List<String> missingHashes = new ArrayList<>();
        for (String hash : distinctHashes) {
            float[] cachedEmbedding = cachedEmbeddings.get(hash);
            if (cachedEmbedding == null ||
                (expectedDimension > 0 && cachedEmbedding.length != expectedDimension)) {
                // The entry is reset to null so buildResultWithStats counts this hash as a miss
                // and picks up the fresh embedding instead of the stale cached one. This needs a
                // mutable map from the cache index.
                cachedEmbeddings.put(hash, null);
                missingHashes.add(hash);
            }
        }
        return missingHashes;
    }

    private record PreparedInputs(
        List<String> contentHashes, Set<String> distinctHashes, Map<String, String> hashToContent
    ) {
    }

    /**
     * Builds the result object and counts cache hits/misses.
     */
    private static EmbeddingComputationResult buildResultWithStats(
        List<String> texts, List<String> contentHashes,
        Map<String, float @Nullable []> cached, Map<String, float[]> freshlyEmbedded
    ) {
        int cacheHits = 0;
        int cacheMisses = 0;
        int failedEmbeddings = 0;
        Map<String, float[]> embeddingsByText = HashMap.newHashMap(texts.size());
        for (int i = 0; i < texts.size(); i++) {
            String hash = contentHashes.get(i);
            float[] cachedEmbedding = cached.get(hash);
            if (cachedEmbedding != null) {
                cacheHits++;
                embeddingsByText.put(texts.get(i), cachedEmbedding);
            } else {
                cacheMisses++;
                float[] freshEmbedding = freshlyEmbedded.get(hash);
                if (freshEmbedding != null) {
                    embeddingsByText.put(texts.get(i), freshEmbedding);
                } else {
                    failedEmbeddings++;
                }
            }
        }
        return new EmbeddingComputationResult(embeddingsByText, cacheHits, cacheMisses, failedEmbeddings);
    }

    /**
     * Computes embeddings for the given input batches.
     * Splits the missing inputs into a batch and calls the provided model.
     *
     * @return the computed embeddings keyed by the input hash
     */
    private Map<String, float[]> embedMissing(
        EmbeddingModel model, List<String> missingHashes,
        Map<String, String> hashToContent
    ) {
        if (missingHashes.isEmpty()) {
            return Map.of();
        }

        List<EmbeddingModelInputSplitter.Document> documents = new ArrayList<>(missingHashes.size());
        // The document ids are indexes into missingHashes, 0 to n-1. They map the splitter's
        // per-document results back to cache hashes.
        Map<Integer, String> documentIdToHash = HashMap.newHashMap(missingHashes.size());
        for (int i = 0; i < missingHashes.size(); i++) {
            String hash = missingHashes.get(i);
            documents.add(new EmbeddingModelInputSplitter.Document(i, hashToContent.get(hash)));
            documentIdToHash.put(i, hash);
        }
        // Long documents are cut into chunks of at most 8192 tokens. Requests hold at most 100
        // chunks and 131072 tokens in total.
        EmbeddingModelInputSplitter.BatchEmbeddingRequestContext context = splitter.splitIntoRequests(documents);

        List<EmbeddingModelInputSplitter.BatchEmbeddingResult<float[]>> successfulResults = new ArrayList<>(context.embeddingRequests().size());
        for (EmbeddingModelInputSplitter.BatchEmbeddingRequest request : context.embeddingRequests()) {
            // A failed request is skipped rather than thrown. Its documents then have no result
            // and count as failed embeddings.
            tryEmbedRequest(model, request).ifPresent(successfulResults::add);
        }

        Map<String, float[]> result = HashMap.newHashMap(missingHashes.size());
        // The chunk vectors of each document are merged by mean pooling into a single vector.
        for (EmbeddingModelInputSplitter.Embedding<float[]> embedding : splitter.convertFinishedRequestsToDocumentEmbeddings(context, successfulResults)) {
            result.put(documentIdToHash.get(embedding.documentId()), embedding.rawEmbedding());
        }
        return result;
    }

    private static Optional<EmbeddingModelInputSplitter.BatchEmbeddingResult<float[]>> tryEmbedRequest(
        EmbeddingModel model, EmbeddingModelInputSplitter.BatchEmbeddingRequest request
    ) {
        List<TextSegment> segments = request.chunks().stream()
            .map(chunk -> TextSegment.from(chunk.text()))
            .toList();

        try {
            List<float[]> embeddings = model.embedAll(segments).content().stream()
                .map(Embedding::vector)
                .toList();
            return Optional.of(new EmbeddingModelInputSplitter.BatchEmbeddingResult<>(request.id(), embeddings));
        } catch (RuntimeException exception) {
            LOGGER.warn("Embedding request {} failed; documents covered by this request will be skipped.", request.id(), exception);
            return Optional.empty();
        }
    }

    /**
     * Returns the model's embedding dimension if cached entries exist, allowing us to invalidate cache entries with a
     * different dimension. Returns 0 to disable validation otherwise.
     */
    private static int resolveExpectedDimension(
        EmbeddingModel model, Map<String, float @Nullable []> cached
    ) {
        // Without any cached vector there is nothing to validate, so the model's dimension is not
        // queried at all.
        boolean hasCachedEmbeddings = cached.values().stream().anyMatch(Objects::nonNull);
        if (!hasCachedEmbeddings) {
            return 0;
        }

        try {
            // A failure here must not abort the whole computation; returning 0 keeps every cached
            // vector.
            return model.dimension();
        } catch (RuntimeException exception) {
            LOGGER.warn("Failed to query embedding model dimension; skipping cache-dimension validation.", exception);
            return 0;
        }
    }

    /**
     * Returns name of the embedding namespace to use for caching,
     * which ensures that embeddings from different models are kept separate in the cache.
     */
    private static String resolveCacheNamespace(EmbeddingModel model) {
        String reportedName = model.modelName();
        // Blank or "unknown" names would let different models share a namespace; the class name is
        // used in their place.
        if (reportedName != null && !reportedName.isBlank() && !"unknown".equals(reportedName)) {
            return reportedName;
        }
        return "class:" + model.getClass().getName();
    }

    /** Replaces empty text with a placeholder that can be embedded. */
    private static String replaceEmpty(String text) {
        return text.isEmpty() ? EMPTY_INPUT_PLACEHOLDER : text;
    }

    private static String hashContent(String text) {
        // The hex digest of the 64-bit hash serves as the cache key. Different texts that share a
        // hash would share an embedding.
        return Long.toHexString(XXHashUtils.xxhash64(text));
    }
}
