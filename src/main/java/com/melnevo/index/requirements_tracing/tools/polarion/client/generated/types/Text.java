package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Rich text as the Polarion services carry it; the content is HTML or plain text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Text", propOrder = { "content" })
public class Text {

	protected String content;

	/** Gets the {@code content} property. */
	public String getContent() {
		return content;
	}

}
