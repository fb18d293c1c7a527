/*
 * Describes one merge source read from JSON: the server path it came from and its versionFrom to
 * versionTo range. Both range values are ints that stay 0 when absent.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TfvcMergeSourceDto {

    @JsonProperty("serverItem")
    private String serverItem;

    @JsonProperty("versionFrom")
    private int versionFrom;

    @JsonProperty("versionTo")
    private int versionTo;

    public String getServerItem() {
        return serverItem;
    }

    public int getVersionFrom() {
        return versionFrom;
    }

    public int getVersionTo() {
        return versionTo;
    }
}
