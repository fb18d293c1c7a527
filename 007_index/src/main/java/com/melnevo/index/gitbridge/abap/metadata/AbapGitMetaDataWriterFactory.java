package com.melnevo.index.gitbridge.abap.metadata;

import java.util.Optional;

import org.solmerio.engine.abap.EAbapObjectType;

/**
 * Metadata writer factory that takes care of creating the right metadata writer, based on a given
 * object type
 */
public class AbapGitMetaDataWriterFactory {

    /**
     * Creates a writer for a specific object type, not every type must have a writer, if no writer
     * is available the optional will be empty
     */
    public static Optional<IAbapGitMetaDataWriter> createWriter(EAbapObjectType objectType) {
        IAbapGitMetaDataWriter writer;
        // A null objectType makes the switch throw NullPointerException rather than return an
        // empty Optional.
        switch (objectType) {
            case CLAS:
                writer = new ClasWriter();
                break;
            case INTF:
                writer = new InterfWriter();
                break;
            // Programs and function groups share one writer, which has no serializer attribute
            // because it uses the no-argument constructor.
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
            // Any other type has no writer; the empty Optional lets the caller skip metadata for
            // it.
            default:
                writer = null;
        }
        return Optional.ofNullable(writer);
    }
}
