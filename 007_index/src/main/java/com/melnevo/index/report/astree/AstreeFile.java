package com.melnevo.index.report.astree;

import java.util.Optional;

import org.xml.sax.Attributes;

/**
 * A source file entry of the report; locations refer to it through its id.
 */
public class AstreeFile extends AstreeElementBase {

	private final String name;

	/**
	 * Creates a new {@link AstreeFile} with the given parameters.
	 * 
	 * @param id
	 *            the id of the file
	 * @param name
	 *            the name of the file
	 */
	private AstreeFile(String id, String name) {
		super(id);
		this.name = name;

	}

	/** Returns the name of the file. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "AstreeFile [name=" + name + ", id=" + getId() + "]";
	}

	/**
	 * Creates an {@link AstreeFile} from the given attributes. Returns an
	 * {@link Optional} containing the {@link AstreeFile}, or an empty
	 * {@link Optional} if the {@link AstreeFile} can not be created from the
	 * given attributes.
	 */
	public static Optional<AstreeFile> createFrom(Attributes attributes) {
		Optional<String> id = AstreeReportParserUtils
				.getIdFromAttributes(attributes);
		Optional<String> name = AstreeReportParserUtils
				.getNameFromAttributes(attributes);
		// Both attributes are required, since the id is the lookup key and the name is resolved to
		// a uniform path.
		if (!id.isPresent() || !name.isPresent()) {
			return Optional.empty();
		}
		return Optional.of(new AstreeFile(id.get(), name.get()));
	}

}
