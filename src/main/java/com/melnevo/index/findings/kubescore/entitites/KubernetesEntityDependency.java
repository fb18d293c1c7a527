package com.melnevo.index.findings.kubescore.entitites;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A dependency of a Helm chart, as listed under <code>dependencies</code> in its <code>Chart.yaml</code>: the name
 * and version of the chart it depends on and the repository to get it from (a <code>file://</code> URL for a chart
 * in the same repository).
 */
public final class KubernetesEntityDependency {

	private @Nullable String name;

	private @Nullable String version;

	private @Nullable String repository;

	/** Sets the name of the chart depended on. */
	public void setName(@Nullable String name) {
		this.name = name;
	}

	/** Sets the version (range) of the chart depended on. */
	public void setVersion(@Nullable String version) {
		this.version = version;
	}

	/** Sets the repository URL of the chart depended on. */
	public void setRepository(@Nullable String repository) {
		this.repository = repository;
	}

	/** Returns the name of the chart depended on. */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the version (range) of the chart depended on. */
	public @Nullable String getVersion() {
		return version;
	}

	/** Returns the repository URL of the chart depended on. */
	public @Nullable String getRepository() {
		return repository;
	}
}
