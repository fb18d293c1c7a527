package com.melnevo.service.framework.util;

import com.melnevo.core.rest.IExternalUploadRequestPart;

/** One uploaded part of a multi-part request: the name of the uploaded file and its content as text. */
public class BodyPartWrapper implements IExternalUploadRequestPart {

	/** Name of the uploaded file, as the request's content disposition gives it. */
	private final String fileName;

	/** The content of the part. */
	private final String bodyPart;

	/** Constructor. */
	public BodyPartWrapper(String fileName, String bodyPart) {
		this.fileName = fileName;
		this.bodyPart = bodyPart;
	}

	/** Returns the name of the uploaded file. */
	public String getFileName() {
		return fileName;
	}

	/** Returns the content of the part. */
	public String getBodyPart() {
		return bodyPart;
	}
}
