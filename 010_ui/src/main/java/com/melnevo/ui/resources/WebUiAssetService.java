package com.melnevo.ui.resources;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.MelnevoStarter;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;

/** Provides assets and resources for the web user interface. */
@Hidden
@Path("")
public class WebUiAssetService {

	/**
	 * Trailing slash keeps the route regexes and the perspective lookahead matching whole
	 * directory prefixes.
	 */
	public static final String ASSETS_PATH = "assets/";
	/**
	 * Entries without a slash match by name prefix, so "favicon" also covers "favicon.ico" and
	 * similar files.
	 */
	public static final String RESOURCE_PATHS = "images/|styles/|public/|src/|favicon|safari_pinned_tab_icon" +
			"|apple-touch-icon|robots";
	private static final String META_INF_WEB = "META-INF/web/";

	/**
	 * Returns true if the Melnevo startup parameters indicate that a dev server should be used and the build is
	 * done from a source code checkout.
	 */
	static boolean shouldUseDevServer() {
		// Without the feature toggle, jar resources are always used, even if index.html is absent
		// there.
		if (!EFeatureToggle.isInUiDevServerMode()) {
			return false;
		}

		// The dev server is only used if no index.html is available in the jar resources.
		return Thread.currentThread().getContextClassLoader().getResource(META_INF_WEB + "index.html") == null;
	}

	/**
	 * Files under assets are cached for a year; the extension whitelist limits which types this
	 * route answers, and other paths fall through to the perspective service.
	 */
	@GET
	@Path("{path: " + ASSETS_PATH + "[\\w\\-./~@]*\\.(woff2?|eot|ttf|js|map|svg|ico|png|css|txt|jpe?g|gif|webp)}")
	@RequiresNoLogin
	@Produces({"font/woff", "font/woff2", "application/vnd.ms-fontobject", "font/ttf", "text/javascript",
			"application/octet-stream", "image/svg+xml", "image/x-icon", "image/png", "text/css", "text/plain", "image/jpeg", "image/gif"})
	@Cache(maxAge = 31536000) // One year
	public Response getAssetsFile(@PathParam("path") String path) {
		byte[] content = getResource(path);
		return ResponseUtils.getResponseForAsset(path, content);
	}

	/**
	 * Same one-year caching for the fixed resource prefixes, restricted to script, map, style and
	 * text files.
	 */
	@GET
	@Path("{path: (" + RESOURCE_PATHS + ")[\\w\\-./~@]*\\.(js|map|css|txt)}")
	@RequiresNoLogin
	@Produces({"text/javascript", "application/octet-stream", "text/css", "text/plain"})
	@Cache(maxAge = 31536000) // One year
	public Response getCachedResourceFile(@PathParam("path") String path) {
		byte[] content = getResource(path);
		return ResponseUtils.getResponseForAsset(path, content);
	}

	/** Loads the given resource either from a local dev server or from the jar resources. */
	protected static byte[] getResource(String fileName) {
		// Dev mode takes precedence; when it applies, jar resources are never consulted, and a
		// missing file ends in NotFoundException from the dev lookup.
		Optional<byte[]> resourceInDevMode = getResourceInDevMode(fileName);
		if (resourceInDevMode.isPresent()) {
			return resourceInDevMode.get();
		}

		String resourcePath = META_INF_WEB + fileName;
		// Looked up through the context class loader, matching the check in shouldUseDevServer.
		URL resource = Thread.currentThread().getContextClassLoader().getResource(resourcePath);
		if (resource == null) {
			throw new NotFoundException(fileName + " does not exist!");
		}
		return Resource.of(EMelnevoPerspective.class, resourcePath, resource).getAsByteArray();
	}

	/**
	 * Returns empty when dev mode is off or the name starts with node_modules; otherwise returns
	 * file bytes or throws NotFoundException.
	 */
	private static Optional<byte[]> getResourceInDevMode(String fileName) {
		if (!shouldUseDevServer()) {
			return Optional.empty();
		}

		try {
			File webappBundleRoot = MelnevoStarter.getWebAppBundleRoot();
			// Files from the public directory are served as if they were in the bundle's root
			File publicFile = new File(new File(webappBundleRoot, "public"), fileName);
			// The public directory wins over a same-named file in the bundle root.
			if (publicFile.exists()) {
				return Optional.of(FileSystemUtils.readFileBinary(publicFile));
			}

			// We intentionally do not serve node_modules in dev server mode.
			if (!fileName.equals("index.html") && fileName.startsWith("node_modules")) {
				return Optional.empty();
			}

			// If it is not available in public, we serve it from the bundle root.
			return Optional.of(FileSystemUtils.readFileBinary(new File(webappBundleRoot, fileName)));
		} catch (IOException e) {
			// Read failures, including a missing file, surface as a 404 rather than a server
			// error.
			throw new NotFoundException(fileName + " does not exist!");
		}
	}

}
