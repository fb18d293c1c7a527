package com.melnevo.index.gitbridge.abap.metadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import java.util.Optional;

/**
 * Factory to create the most specific {@link IAbapGitMetaDataWriter} instances
 * for an {@link EAbapObjectType}.
 */
public class AbapGitMetaDataWriterFactory {

	/**
	 * <p>
	 * Returns the most specific {@link IAbapGitMetaDataWriter} instance for an
	 * {@link EAbapObjectType} (if configured).
	 * </p>
	 */
	public static Optional<IAbapGitMetaDataWriter> createWriter(EAbapObjectType objectType) {
		AbapGitMetaDataWriterBase writer;

		// PROG and FUGR share one writer; types without a case here yield an empty Optional rather
		// than an exception.
		switch (objectType) {
		case CLAS:
			writer = new ClasWriter();
			break;
		case INTF:
			writer = new InterfWriter();
			break;
		case PROG:
		case FUGR:
			writer = new ProgDirWriter();
			break;
		case DDLS:
			writer = new DdlsWriter();
			break;
		case DDLX:
			writer = new DdlxWriter();
			break;
		case DCLS:
			writer = new DclsWriter();
			break;
		case SRVD:
			writer = new SrvdWriter();
			break;
		case BDEF:
			writer = new BdefWriter();
			break;
		case ENHO:
			writer = new EnhoWriter();
			break;
		default:
			writer = null;
		}

		// Empty only through the default branch, since every listed case assigns a non-null
		// writer.
		return Optional.ofNullable(writer);
	}
}
