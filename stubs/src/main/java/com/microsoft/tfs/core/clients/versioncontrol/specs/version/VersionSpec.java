// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/**
 * Names a version of the repository. {@link #toString()} gives the version in the server's
 * notation, e.g. "T" for the latest version and "C42" for changeset 42.
 */
public abstract class VersionSpec {
}
