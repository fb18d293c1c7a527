package eu.galriro.check.framework.core.phase;

import java.io.Serializable;

/**
 * A value a {@link IGlobalExtractionPhase} extracted from one file, together with additional
 * information of type {@code D}.
 */
public interface IExtractedValue<D extends Serializable> extends Serializable {

	/** Returns the uniform path of the file the value was extracted from. */
	String getUniformPath();

	/** Returns the value, under which the inverted index finds it. */
	String getValue();

	/** Returns the additional information stored with the value. */
	D getAdditionalInformation();
}
