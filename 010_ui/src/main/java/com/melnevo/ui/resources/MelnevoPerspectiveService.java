package com.melnevo.ui.resources;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import org.solmerio.lib.commons.string.StringUtils;

/** Provides perspective html for the Melnevo UI. */
@Hidden
@Path("{path: (?!" + MelnevoPerspectiveService.ALL_RESOURCE_PATHS + ").*}")
public class MelnevoPerspectiveService extends ApiBase {

	/**
	 * Alternation of every prefix served by WebUiAssetService; the class path uses it in a
	 * negative lookahead, so any request not starting with one of these prefixes receives the
	 * index page, letting client-side routes load the app.
	 */
	public static final String ALL_RESOURCE_PATHS = "(" + WebUiAssetService.RESOURCE_PATHS + "|"
			+ WebUiAssetService.ASSETS_PATH + ")";
	/**
	 * Only the opening of the base tag is matched, so the replacement below rewrites just an href
	 * that begins with the root slash.
	 */
	private static final String BASE_TAG_START = "<base href=\"";
	private static final String INDEX_ENTRYPOINT =
			"<script type=\"module\" src=\"/src/Index.tsx\"></script>";
	/**
	 * Points the module entry at the dev server on port 9090 and loads the Vite client first; the
	 * replacement text must match INDEX_ENTRYPOINT exactly or nothing is swapped.
	 */
	private static final String MODIFIED_INDEX_ENTRYPOINT =
			"<script type=\"module\" src=\"http://localhost:9090/@vite/client\"></script>\n" +
					"<script type=\"module\" src=\"http://localhost:9090/src/Index.tsx\"></script>";

	/**
	 * React Fast Refresh expects the {@code RefreshRuntime} to be imported and injected on the page.
	 */
	private static final String REACT_REFRESH_SCRIPT =
			"<script type=\"module\">\n" +
					"\timport { injectIntoGlobalHook } from 'http://localhost:9090/@react-refresh';\n" +
					"\tinjectIntoGlobalHook(window);\n" +
					"\twindow.$RefreshReg$ = () => {};\n" +
					"\twindow.$RefreshSig$ = () => (type) => type;\n" +
					"\twindow.__vite_plugin_react_preamble_installed__ = true;\n" +
					"</script>\n";

	@GET
	@RequiresNoPermission
	@Produces("text/html")
	public String getPerspectiveHtml() {
		// Every non-asset path returns the same HTML; routing happens in the browser.
		return getIndexHtml(serviceInfo);
	}

	/**
	 * Builds the index page from the bundled or dev index.html; throws NotFoundException via
	 * getResource if it is missing.
	 */
	protected static String getIndexHtml(IMelnevoServiceInfo serviceInfo) {
		String indexHtml = StringUtils.bytesToString(WebUiAssetService.getResource("index.html"));

		// When using the dev server, we need to fix two things:
		// * Replace the entrypoint loaded in index.html from `src/Index.tsx` to
		//   `http://localhost:9090/src/Index.tsx`, so the file is fetched from the dev server.
		// * Inject the React Fast Refresh script, since the page is not served by the
		//   Vite dev server itself.
		if (WebUiAssetService.shouldUseDevServer()) {
			// The refresh preamble is placed before the entry script so the hook exists when
			// Index.tsx runs.
			indexHtml = indexHtml
					.replace(INDEX_ENTRYPOINT, REACT_REFRESH_SCRIPT + MODIFIED_INDEX_ENTRYPOINT);
		}

		// Replace the root base href in the indexHtml with the base URI of the request,
		// so the application works when deployed under a context path.
		indexHtml = indexHtml.replace(BASE_TAG_START + "/", BASE_TAG_START + serviceInfo.getRequestBaseUri());

		return indexHtml;
	}
}
