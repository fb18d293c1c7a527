// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config.httpclient;

/** Creates and configures the HTTP clients of a connection. */
public interface HTTPClientFactory {
}
