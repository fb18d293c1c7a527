package com.melnevo.index.resource.rust;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Information about a Rust crate extracted from its {@code Cargo.toml}: the
 * crate name ({@code [package].name}), the path to its library entry point
 * ({@code lib.rs}), the set of features it defines
 * ({@code [features]} table keys), the subset of features enabled by default
 * ({@code [features].default}) and package metadata fields ({@code version},
 * {@code authors}, {@code description}).
 *
 * @param libPath         uniform path to the crate's library entry point
 * @param definedFeatures all feature names declared in the {@code [features]}
 *                        table
 * @param defaultFeatures feature names listed in {@code [features].default}
 *                        (i.e. features enabled when no explicit feature
 *                        selection is specified)
 * @param name            the crate name from {@code [package].name}
 * @param version         the crate version from {@code [package].version}
 * @param authors         colon-separated author list from
 *                        {@code [package].authors}
 * @param description     the {@code [package].description} field
 */
@IndexValueClass
public record RustCrateInfo(
	String libPath,
	Set<String> definedFeatures,
	Set<String> defaultFeatures,
	String name,
	String version,
	String authors,
	String description
) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns a {@code RustCrateInfo} with only the library path set; all other fields
	 * are initialized to empty values.
	 */
	public static RustCrateInfo ofLibPath(String libPath) {
		// Empty strings, not null, so cargoEnvironmentVariables can still build its immutable map.
		return new RustCrateInfo(libPath, Set.of(), Set.of(), "", "", "", "");
	}

	/**
	 * Returns the standard {@code CARGO_*} environment variables for this crate,
	 * as they would be set by Cargo when building it.
	 * Keys returned:
	 * <ul>
	 *   <li>{@code CARGO_PKG_NAME} – crate name</li>
	 *   <li>{@code CARGO_PKG_VERSION} – crate version</li>
	 *   <li>{@code CARGO_PKG_AUTHORS} – author list (colon-separated)</li>
	 *   <li>{@code CARGO_PKG_DESCRIPTION} – package description</li>
	 *   <li>{@code CARGO_CRATE_NAME} – crate name with hyphens replaced by
	 *       underscores (as used in Rust identifiers)</li>
	 * </ul>
	 */
	public Map<String, String> cargoEnvironmentVariables() {
		// Example: name "my-crate" gives CARGO_CRATE_NAME "my_crate" while CARGO_PKG_NAME stays
		// "my-crate".
		String cargoCrateName = name.replace('-', '_');
		// Map.ofEntries rejects null values, so every field must be non-null when this is called.
		return Map.ofEntries(
				Map.entry("CARGO_PKG_NAME", name),
				Map.entry("CARGO_PKG_VERSION", version),
				Map.entry("CARGO_PKG_AUTHORS", authors),
				Map.entry("CARGO_PKG_DESCRIPTION", description),
				Map.entry("CARGO_CRATE_NAME", cargoCrateName)
		);
	}
}
