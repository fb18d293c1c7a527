package com.melnevo.index.external.input;

/**
 * Thrown if an external analysis upload is rejected.
 */
public class UploadRejectedException extends Exception {

	private static final long serialVersionUID = 1L;

}
