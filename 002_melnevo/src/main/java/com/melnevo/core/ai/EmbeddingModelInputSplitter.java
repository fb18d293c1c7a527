package com.melnevo.core.ai;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * A utility class used to orchestrate the embedding of multiple documents.
 * <p>
 * Some embedding models require the text input to be split into multiple pieces to be embedded individually.
 * Furthermore, models may restrict the number of contained input tokens per batch
 * that can be sent to a model, so the documents have to be split into multiple batch requests.
 **/

public class EmbeddingModelInputSplitter<T> {

	/** Maximum number of tokens per input chunk */
	private final int maxTokensPerInputChunk;

	/** Maximum number of tokens per batch (sum over all chunks) */
	private final int maxTotalTokensPerBatch;

	/** Maximum number of input chunks per batch */
	private final int maxInputChunksPerBatch;

	/** The function used to aggregate multiple embeddings of chunks into a single embedding for a document. */
	private final Aggregator<T> aggregator;

	/**
	 * Limits are stored as given and not checked. A maxTokensPerInputChunk of zero or less makes
	 * the fixed-length splitter reject it, and a maxInputChunksPerBatch of zero flushes an empty
	 * request before the first chunk.
	 */
	public EmbeddingModelInputSplitter(
			int maxTokensPerInputChunk,
			int maxTotalTokensPerBatch,
			int maxInputChunksPerBatch,
			Aggregator<T> aggregator
	) {
		this.maxTokensPerInputChunk = maxTokensPerInputChunk;
		this.maxTotalTokensPerBatch = maxTotalTokensPerBatch;
		this.maxInputChunksPerBatch = maxInputChunksPerBatch;
		this.aggregator = aggregator;
	}

	/**
	 * A document that should be embedded.
	 *
	 * @param id   an identifier of the document
	 * @param text the text contained in the document.
	 */
	public record Document(int id, String text) {
	}

	/** An individual chunk that is part of a document. */
	public record DocumentChunk(int documentId, String text) {
	}

	/**
	 * A single request that can be embedded in a batch.
	 *
	 * @param id     an identifier of the request
	 * @param chunks the chunks to embed in the request
	 */
	public record BatchEmbeddingRequest(int id, List<DocumentChunk> chunks) {
	}

	/**
	 * Groups of individual chunks to send and embed in a single batch request.
	 *
	 * @param embeddingRequests         the batches to send
	 * @param numberOfChunksPerDocument used to track the number of chunks for each document,
	 *                                  as each chunk results in one embedding
	 */
	public record BatchEmbeddingRequestContext(
			List<BatchEmbeddingRequest> embeddingRequests,
			CounterSet<Integer> numberOfChunksPerDocument
	) {
		/**
		 * @return the ids of all documents contained in this context.
		 **/
		public Collection<Integer> getAllDocumentIds() {
			return numberOfChunksPerDocument.getKeys();
		}

		/**
		 * @return a mapping of batch ids to the corresponding batches of this context.
		 **/
		private Map<Integer, BatchEmbeddingRequest> getRequestsById() {
			var result = HashMap.<Integer, BatchEmbeddingRequest>newHashMap(embeddingRequests.size());
			for (var request : embeddingRequests) {
				result.put(request.id, request);
			}
			return result;
		}
	}

	/** Embeddings of a batch of input chunks. Each chunk embedding corresponds to the chunk at the same index. */
	public record BatchEmbeddingResult<T>(int requestId, List<T> chunkEmbeddings) {
	}

	/** Raw embedding of a document. **/
	public record Embedding<T>(int documentId, T rawEmbedding) {
	}

	/**
	 * Splits every document into chunks and packs them into requests. Request ids are 0..n-1 in
	 * creation order, and the per-document chunk counts are later used to detect partial results.
	 */
	public BatchEmbeddingRequestContext splitIntoRequests(List<Document> documents) {
		var chunks = documents.stream()
				.flatMap(this::splitDocumentIntoChunks)
				.toList();
		var requests = groupChunksIntoRequests(chunks);
		return new BatchEmbeddingRequestContext(
				requests, countNumberOfChunksPerDocument(chunks)
		);
	}

	/**
	 * Tokens are counted as characters here, so "abcdefg" with a limit of 3 gives "abc", "def",
	 * "g". An empty text yields a single empty chunk, because Guava's fixedLength splitter returns
	 * one empty string for empty input.
	 */
	private Stream<DocumentChunk> splitDocumentIntoChunks(Document document) {
		return Splitter.fixedLength(this.maxTokensPerInputChunk)
				.splitToStream(document.text).map(text -> new DocumentChunk(document.id, text));
	}

	/**
	 * Groups individual chunks in multiple items into requests for batch embedding.
	 * Each request is designed so that it adheres to the model's token-limit.
	 **/
	private List<BatchEmbeddingRequest> groupChunksIntoRequests(List<DocumentChunk> chunks) {
		var result = new ArrayList<BatchEmbeddingRequest>();
		// No overlap between chunks, just try to fit as many tokens as possible into a single batch
		List<DocumentChunk> batch = new ArrayList<>();
		// This is a long, so summing many chunk lengths cannot overflow before the limit
		// comparison.
		var totalBatchTokens = 0L;
		for (var chunk : chunks) {
			var chunkTokens = chunk.text.length();
			// The limit is checked before adding the chunk, so the batch being built never exceeds
			// either limit. The exception is a single chunk larger than maxTotalTokensPerBatch,
			// which still goes into a batch of its own.
			boolean tokenLimitReached = totalBatchTokens + chunkTokens > this.maxTotalTokensPerBatch;
			boolean chunkLimitReached = batch.size() == this.maxInputChunksPerBatch;
			// When the very first chunk already exceeds the token limit, this flushes an empty
			// request with id 0.
			if (chunkLimitReached || tokenLimitReached) {
				// result.size() is taken before the add, which makes ids consecutive from 0 and
				// equal to each request's list index.
				result.add(new BatchEmbeddingRequest(result.size(), batch));
				batch = new ArrayList<>();
				totalBatchTokens = 0L;
			}
			batch.add(chunk);
			totalBatchTokens += chunkTokens;
		}
		// Flushes the trailing partial batch. An empty document list therefore produces no
		// requests.
		if (!batch.isEmpty()) {
			result.add(new BatchEmbeddingRequest(result.size(), batch));
		}
		return result;
	}

	/** Returns a mapping that contains the number of chunks for each document. */
	private static CounterSet<Integer> countNumberOfChunksPerDocument(List<DocumentChunk> chunks) {
		var result = new CounterSet<Integer>();
		for (var chunk : chunks) {
			result.inc(chunk.documentId);
		}
		return result;
	}

	/**
	 * Only complete documents are returned. A document whose chunks were split across requests and
	 * lost any of them is dropped entirely rather than aggregated from part of its chunks.
	 */
	public List<Embedding<T>> convertFinishedRequestsToDocumentEmbeddings(
			BatchEmbeddingRequestContext context,
			List<BatchEmbeddingResult<T>> successfulResults
	) {
		var chunkEmbeddings = convertResultsToChunkEmbeddings(context, successfulResults);
		var embeddingsByDocumentId = groupEmbeddingsByDocumentId(chunkEmbeddings);
		// This must run before aggregation, otherwise the aggregator would see a partial set of
		// chunk embeddings.
		discardDocumentsWithIncompleteEmbeddings(context, embeddingsByDocumentId);
		return aggregateEmbeddingsForEachDocument(embeddingsByDocumentId);
	}

	private List<Embedding<T>> convertResultsToChunkEmbeddings(
			BatchEmbeddingRequestContext context,
			List<BatchEmbeddingResult<T>> successfulResults
	) {
		List<Embedding<T>> result = new ArrayList<>();
		var requestsById = context.getRequestsById();
		for (var successfulResult : successfulResults) {
			var request = requestsById.get(successfulResult.requestId);
			// Results for unknown request ids are ignored.
			if (request == null) {
				continue;
			}
			// The result embeddings are matched to request chunks by index. A result with more
			// embeddings than the request has chunks throws IndexOutOfBoundsException, and fewer
			// leaves its documents incomplete.
			for (int i = 0; i < successfulResult.chunkEmbeddings().size(); i++) {
				var chunkEmbedding = successfulResult.chunkEmbeddings.get(i);
				int chunkDocumentId = request.chunks.get(i).documentId;
				result.add(new Embedding<>(chunkDocumentId, chunkEmbedding));
			}
		}
		return result;
	}

	private ListMap<Integer, Embedding<T>> groupEmbeddingsByDocumentId(List<Embedding<T>> embeddings) {
		var result = new ListMap<Integer, Embedding<T>>();
		for (var embedding : embeddings) {
			result.add(embedding.documentId, embedding);
		}
		return result;
	}

	/**
	 * Discards all incomplete embedding results for a document if the number of chunk embeddings is lower than the total number of chunks.
	 **/
	private void discardDocumentsWithIncompleteEmbeddings(
			BatchEmbeddingRequestContext context,
			ListMap<Integer, Embedding<T>> embeddingsByDocumentId
	) {
		for (var documentId : context.getAllDocumentIds()) {
			int expectedNumberOfEmbeddings = context.numberOfChunksPerDocument.getValue(documentId);
			int actualNumberOfEmbeddings = embeddingsByDocumentId.getCollectionOrEmpty(documentId).size();
			// Only too few embeddings cause removal. Duplicate results for the same request can
			// push the count above the expected value and are kept.
			if (actualNumberOfEmbeddings < expectedNumberOfEmbeddings) {
				embeddingsByDocumentId.removeCollection(documentId);
			}
		}
	}

	/**
	 * Aggregates the embeddings for a document so that there is exactly one embedding per document.
	 **/
	private List<Embedding<T>> aggregateEmbeddingsForEachDocument(ListMap<Integer, Embedding<T>> embeddingsByDocumentId) {
		List<Embedding<T>> result = new ArrayList<>();
		for (var entry : embeddingsByDocumentId.entrySet()) {
			int documentId = entry.getKey();
			List<T> rawEmbeddings = CollectionUtils.map(entry.getValue(), embedding -> embedding.rawEmbedding);
			// Embeddings are passed to the aggregator in chunk order within each result, in the
			// order the successful results were listed.
			T rawAggregatedEmbedding = aggregator.apply(rawEmbeddings);
			result.add(new Embedding<>(documentId, rawAggregatedEmbedding));
		}
		return result;
	}
}
