package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

/**
 * Base class of the details that are stored with a token element (e.g. its code scope or include paths). Each
 * detail records the simple name of its concrete class as detail type, so serialized details can be told apart.
 */
public abstract class TokenElementDetailBase implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The simple name of the concrete detail class. */
	@JsonProperty("detailType")
	private final String detailType = getClass().getSimpleName();

	/** Constructor for the concrete details. */
	protected TokenElementDetailBase() {
		// the detail type is set from the concrete class
	}
}
