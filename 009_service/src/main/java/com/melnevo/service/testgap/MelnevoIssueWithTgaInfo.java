package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.melnevo.wia.MelnevoIssue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * A specialization of {@link MelnevoIssue} that can act as enhancement of the type in the REST layer to add
 * additional TGA information to the serialized JSON.
 */
@ExportToTypeScript
@NoIndexValueClass(rationale = "Only used for enhancing the MelnevoIssue in the REST layer")
public class MelnevoIssueWithTgaInfo extends MelnevoIssue {

	/**
	 * Java serialization is refused below, so this id only satisfies the inherited Serializable
	 * contract.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because the summary is only meant for JSON output in the REST layer and is not
	 * stored with the issue.
	 */
	private final transient TgaSummary tgaSummary;

	public MelnevoIssueWithTgaInfo(MelnevoIssue issue, TgaSummary tgaSummary) {
		super(issue);
		this.tgaSummary = tgaSummary;
	}

	@JsonGetter("tgaSummary")
	public TgaSummary getTgaSummary() {
		return tgaSummary;
	}

	/**
	 * Java serialization of this type is refused in both directions, since the summary would be
	 * lost anyway.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		SerializationUtils.unsupportedWriteObject(stream);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(stream);
	}
}
