package com.melnevo.index.repository.svn;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An external definition in SVN. An external maps the contents of a directory in
 * a (possibly different) repository to a local path underneath the root repository,
 * optionally at a fixed revision.<br><br>
 *
 * The local path is the path in the root repository, not the absolute path in the file system.
 */
@IndexValueClass
public class SvnExternalTarget implements Serializable {

	/** serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The local path relative to the root of the root repository, to which the
	 * external components are added, in trimmed form and with slash (/) as a separator.
	 */
	private final String localPath;

	/**
	 * The root of the external repository, with a trailing slash.
	 */
	private final String repositoryRoot;

	/**
	 * The directory we take the external contents from within the root, in trimmed form.
	 */
	private final String repositorySuffix;

	/**
	 * The fixed revision. Set to 0 if none is set.
	 */
	private final long fixedRevision;

	/**
	 * Creates a new target to externally managed resources.
	 *
	 * @param localPath   the local path the resources are mapped to
	 * @param repositoryRoot the repositoryRoot
	 * @param repositorySuffix the repositorySuffix
	 * @param fixedRevision the fixed revision, if one is given, 0 otherwise
	 */
	public SvnExternalTarget(String localPath, String repositoryRoot, String repositorySuffix, long fixedRevision) {
		// Paths are stored trimmed and the root with a trailing slash, so equals and hashCode
		// treat "/a/" and "a" as the same target.
		this.localPath = trimSlashes(localPath);
		this.repositoryRoot = ensureTrailingSlash(repositoryRoot);
		this.repositorySuffix = trimSlashes(repositorySuffix);
		this.fixedRevision = fixedRevision;
	}

	private static String ensureTrailingSlash(String input) {
		return StringUtils.ensureEndsWith(input, "/");
	}

	/**
	 * Removes prefixing and ending slashes from the given path. Returns null for null.
	 */
	public static String trimSlashes(String path) {
		if (path == null) {
			return null;
		}

		// Only one slash is removed at each end; for example "//a/" becomes "/a".
		return StringUtils.stripSuffix(StringUtils.stripPrefix(path, "/"), "/");
	}

	/**
	 * Returns the local path part of this external definition.
	 *
	 * @return the localPath
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Returns the root repository of this external definition.
	 */
	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	/**
	 * Returns the repository suffix of this external definition.
	 */
	public String getRepositorySuffix() {
		return repositorySuffix;
	}

	/**
	 * Returns the revision of this target, 0 if none is set.
	 */
	public long getFixedRevision() {
		return fixedRevision;
	}

	/**
	 * Resolves the given working copy path to the path in the linked repository. E.g. if the
	 * external maps code/ to myext_trunk/ in the repository, the working copy path
	 * code/dirA/fileB is resolved to myext_trunk/dirA/fileB.
	 *
	 * @param workingCopyPath
	 *            the path of the file in the working copy tracking the root
	 *            repository.
	 * @return the path of the linked file in the remote repository, without prefixing or ending slashes.
	 */
	public String resolveWcToServerPath(String workingCopyPath) {
		// For example with local path "code" and suffix "ext/trunk", "/code/dir/f" becomes
		// "ext/trunk/dir/f". The local path is removed as a plain text prefix, so it is not
		// checked against directory boundaries.
		return trimSlashes(UniformPathUtils.concatenate(repositorySuffix, trimSlashes(StringUtils.stripPrefix(trimSlashes(workingCopyPath), localPath))));
	}

	/**
	 * Returns true if the given server path (i.e. a path in the linked repository)
	 * is part of the external target.
	 */
	public boolean containsServerPath(String serverPath) {
		String trimmedServerPath = trimSlashes(serverPath);

		// An empty suffix means the whole repository is mapped. The "/" check makes sure "ab" does
		// not count as lying under suffix "a".
		return repositorySuffix.isEmpty() || repositorySuffix.equals(trimmedServerPath) || trimmedServerPath.startsWith(repositorySuffix + "/");
	}

	/**
	 * Reversal of {@link #resolveWcToServerPath(String)}. Returns the respective path in working copy
	 * for the given server path pointing to this external.
	 *
	 * @param serverPath the path in the linked repository
	 * @return the path in the working copy.
	 */
	public String resolveServerToWcPath(String serverPath) {
		// This is the reverse of resolveWcToServerPath: with the same target, "ext/trunk/dir/f"
		// becomes "code/dir/f".
		return trimSlashes(UniformPathUtils.concatenate(localPath,
				trimSlashes(StringUtils.stripPrefix(trimSlashes(serverPath), repositorySuffix))));
	}

	/**
	 * Returns true if this target has a fixed revision set.
	 */
	public boolean hasFixedRevision() {
		// A value of 0 means no fixed revision, matching SvnExternalsInfo.NO_REVISION.
		return fixedRevision != 0;
	}

	/**
	 * Returns a copy of this external definition with the given path prefixed to the {@link #getLocalPath() local path}.
	 */
	public SvnExternalTarget copyWithPrefixedLocalPath(String prefix) {
		prefix = trimSlashes(prefix);

		// For example prefix "/sub/" and local path "code" give "sub/code".
		String prefixedLocalPath = UniformPathUtils.concatenate(prefix, localPath);

		return new SvnExternalTarget(prefixedLocalPath, repositoryRoot, repositorySuffix, fixedRevision);
	}

	@Override
	public String toString() {
		return "ExternalTarget [localPath=" + localPath + ", repositoryRoot=" + repositoryRoot
				+ ", repositorySuffix=" + repositorySuffix + ", fixedRevision=" + fixedRevision + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPath, repositoryRoot, repositorySuffix, fixedRevision);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SvnExternalTarget)) {
			return false;
		}

		SvnExternalTarget externalTarget = (SvnExternalTarget) other;

		return localPath.equals(externalTarget.localPath) && repositoryRoot.equals(externalTarget.repositoryRoot)
				&& repositorySuffix.equals(externalTarget.repositorySuffix)
				&& fixedRevision == externalTarget.fixedRevision;
	}

}
