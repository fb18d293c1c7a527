package com.melnevo.core.ai;

/**
 * Thrown if a model for the requested task cannot be resolved at call time of {@link IAiModelProvider#getChatModel} or
 * {@link IAiModelProvider#getEmbeddingModel}. Typically because of a misconfiguration.
 */
public class AiModelResolutionException extends Exception {

	/**
	 * Exceptions are Serializable, so a fixed version ID is declared.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates a new resolution exception with the given message. */
	public AiModelResolutionException(String message) {
		super(message);
	}

	/** Creates a new resolution exception with the given message and root cause. */
	public AiModelResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
