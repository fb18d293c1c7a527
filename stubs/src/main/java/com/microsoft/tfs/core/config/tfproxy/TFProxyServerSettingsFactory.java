// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config.tfproxy;

/** Supplies the caching proxy server settings of a connection. */
public interface TFProxyServerSettingsFactory {
}
