/*
 * Serves, as plain text over GET, the default cfg flags for the Rust target triple given in the
 * target query parameter. An empty parameter gets a fixed help text, and a triple with no cfg
 * resource from the loader gets an error naming it. Otherwise the loaded cfg content is returned
 * with an explanatory comment block spliced in after its third line.
 */
package com.melnevo.service.rust;

import com.melnevo.index.configuration.rust.RustTargetCfgLoader;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/rust/target-cfg")
public class RustTargetCfgService extends ApiBase {

	private static final String RUSTC_VERSION = "rustc 1.92.0";

	private static final String EXPLANATION_HEADER = """
			#
			# These flags are applied during Rust conditional compilation analysis
			# when this target triple is configured. They can be overridden or
			# extended using the "Rust: Custom Cfg Flags" option.
			#
			# These flags are the default flags rustc 1.92.0 uses for the target triple.
			
			""";

	/**
	 * The \s\ line puts one space before the final sentence and joins it to that sentence, and
	 * formatted fills in the rustc version.
	 */
	private static final String EMPTY_TARGET_RESPONSE = """
			No target triple specified.
			
			When no target triple is configured, only the flags from the "Rust: Custom Cfg Flags"
			option are used for conditional compilation. No target-specific defaults (such as
			target_os, target_arch, target_family, etc.) will be defined.
			
			To configure a target triple, enter one in the format <architecture>-<vendor>-<os>,
			for example: x86_64-unknown-linux-gnu, aarch64-apple-darwin, or x86_64-pc-windows-msvc.
			
			
			\s\
			We support all target triples of %s""".formatted(RUSTC_VERSION);

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresNoPermission(description = "Returns static reference data for Rust target configurations")
	@Operation(
			summary = "Returns the cfg flags for the specified Rust target triple",
			description = "Returns the contents of the .cfg file for the given target triple, or an error message if the triple is unknown.",
			tags = "Source Code"
	)
	public String getTargetCfg(@QueryParam("target") String targetTriple) {
		if (StringUtils.isEmpty(targetTriple)) {
			return EMPTY_TARGET_RESPONSE;
		}

		Optional<Resource> resource = RustTargetCfgLoader.loadTargetTripleResource(targetTriple);
		// An empty Optional means the loader found no cfg resource for this triple.
		if (resource.isEmpty()) {
			return "Unknown target triple: " + targetTriple +
					"\n\nUse 'rustc --print target-list' to see available targets.";
		}

		return insertExplanationHeader(resource.get().getContent());
	}

	/**
	 * Inserts the explanation header after the first 3 lines of the target triple cfg content.
	 */
	private static String insertExplanationHeader(String cfgContent) {
		int index = 0;
		// Each pass leaves index just past the next newline. For "a\nb\nc\nd", index ends at 6, so
		// the header goes before "d".
		for (int i = 0; i < 3; i++) {
			index = cfgContent.indexOf('\n', index);
			// Content with fewer than three newlines is returned without the header.
			if (index == -1) {
				return cfgContent;
			}
			// Stepping past the newline keeps it in the prefix and starts the next search after
			// it.
			index++;
		}

		return cfgContent.substring(0, index) + EXPLANATION_HEADER + cfgContent.substring(index);
	}

}
