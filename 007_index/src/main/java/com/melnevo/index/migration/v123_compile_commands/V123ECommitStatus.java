package com.melnevo.index.migration.v123_compile_commands;

/**
 * Two commit states, WRITEABLE and SEALED; no behaviour is attached.
 */
public enum V123ECommitStatus {
    WRITEABLE, SEALED;
}
