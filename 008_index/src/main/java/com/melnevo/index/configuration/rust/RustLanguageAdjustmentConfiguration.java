package com.melnevo.index.configuration.rust;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Configuration for Rust language-specific settings.
 *
 * <p>Provides options for configuring cfg flags used for Rust conditional compilation:
 * <ul>
 *   <li>Custom cfg flags (newline-separated simple flags or key=value pairs)</li>
 * </ul>
 *
 * <p>Cargo environment variables are extracted automatically from Cargo.toml.
 */
public class RustLanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/** Default cfg flags that enable code inside {@code #[cfg(test)]} blocks by default. */
	private static final String DEFAULT_CFG_FLAGS = """
			# Enables the `test` cfg flag by default so that unit tests written inline in production
			# files and gated by #[cfg(test)] are kept during preprocessing instead of being stripped.
			# This is required for requirements tracing / test-case extraction of those unit tests.
			""" + "test" + "\n";

	/**
	 * The option is bound per code scope; every scope starts with only the test flag enabled, so
	 * inline unit tests survive preprocessing unless a user removes it.
	 */
	@ConfigExposed(name = "Rust: Custom Cfg Flags", description = DESCRIPTION_CFG_FLAGS, multilineText = true)
	public CodeScopeAware<String> rustCfgFlagsByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(DEFAULT_CFG_FLAGS);

	/**
	 * Declared after its use in the annotation; this is legal because annotation values must be
	 * compile-time constants, which are resolved regardless of field order.
	 */
	private static final String DESCRIPTION_CFG_FLAGS = """
			Newline-separated list of cfg flags for Rust conditional compilation.
			These flags override or extend the target triple configuration.
			<p></p>
			**Format:**<br>
			- Simple flags: `test`, `debug_assertions`, `my_custom_flag`<br>
			- Key-value pairs: `target_os="custom_os"`, `feature="my_feature"`<br>
			<p></p>
			**Example:**<br>
			`test`<br>
			`my_custom_flag`<br>
			`custom_key="custom_value"`<br>
			<p></p>
			Flags defined here take precedence over flags implied by the target triple.
			Cargo environment variables (CARGO_PKG_VERSION, etc.) are extracted automatically from Cargo.toml.""";

	/** Name of the option holding the custom cfg flags. */
	public static final String RUST_CFG_FLAGS_OPTION_NAME = "Rust: Custom Cfg Flags";

	/**
	 * Only the Rust cfg option depends on the language set; the configuration itself is registered
	 * for every profile.
	 */
	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template,
			Set<ELanguage> languages,
			Set<EAnalysisTool> tools
	) throws ProjectConfigurationException {
		// Exposes annotated fields for the template's code scope before registration, so the later
		// lookup by field name can find the option.
		autoExpose(template.getCodeScope());
		template.registerConfiguration(this);

		// Only show Rust-specific options if Rust is in the configured languages
		if (languages.contains(ELanguage.RUST)) {
			// The field name string must match the declared field exactly; renaming the field
			// without updating it breaks this lookup.
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("rustCfgFlagsByCodeScope", template.getCodeScope())
			);
		}
	}

	/**
	 * Cfg flags are read at preprocessing time rather than applied during project creation.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// No project-specific configuration needed for Rust
	}
}
