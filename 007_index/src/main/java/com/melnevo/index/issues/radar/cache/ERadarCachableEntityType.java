/*
 * Lists the Radar entity kinds that the name-to-id cache keys on, each with a readable display
 * name.
 */
package com.melnevo.index.issues.radar.cache;

public enum ERadarCachableEntityType {
    COMPONENT("Component");

    private final String readableName;

    ERadarCachableEntityType(String readableName) {
        this.readableName = readableName;
    }

    public String getReadableName() {
        return readableName;
    }
}
