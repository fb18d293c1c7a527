// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core;

/**
 * Settings of a Team Foundation caching proxy server that downloads are routed through.
 */
public interface TFProxyServerSettings {
}
