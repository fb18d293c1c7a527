// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

/** Credentials to authenticate a connection with. */
public interface Credentials {
}
