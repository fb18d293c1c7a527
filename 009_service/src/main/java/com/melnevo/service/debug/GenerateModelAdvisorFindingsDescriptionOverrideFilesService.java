/*
 * Downloads the documentation page of the Model Advisor checks, or reads a local copy of it, and
 * writes one file per check into a findings-description folder. It then returns the list of
 * written paths. The handler parses the page with jsoup and treats each h3 element with class
 * "title" as a check heading. It cuts the surrounding section out of the page, rewrites its
 * relative links to absolute ones, and saves the resulting HTML under a name built from the
 * heading. Page loading, target folder and file writing are overridable methods.
 */
package com.melnevo.service.debug;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Service that downloads and prepares the Model Advisor finding descriptions.
 */
@Path("api/debug/generate-findings-descriptions/model-advisor")

public class GenerateModelAdvisorFindingsDescriptionOverrideFilesService extends ApiBase {

	/** URL to page with descriptions of all the model advisor checks. */
	private static final URI MATHWORKS_MODEL_ADVISOR_DOC_PAGE = URI.create(
			"https://de.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html");

	/**
	 * Downloads extended finding descriptions for findings that we import from
	 * Model Advisor reports and stores them in a folder on disk. If the generated
	 * files are copied to the folder <code>finding-descriptions</code> in the
	 * Melnevo config, they will override the default descriptions.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Downloads extended finding descriptions for findings that we import from Model Advisor " +
			"reports and stores them in a folder on disk. If the generated files are copied to the folder " +
			"finding-descriptions in the Melnevo config, they will override the default descriptions.", tags = "Debugging")
	public String generateDescriptionFiles(@Parameter(description = "URL of the matlab page that contains the " +
			"description of the model-advisor checks (page title is Model Advisor Checks for MAB and JMAAB Compliance). Defaults to the currently working url.") @QueryParam("doc-source-url") URI sourceUri, @Parameter(description =
			"The directory where we should write the description files to (defaults to the config directory).") @QueryParam("destination-folder") String userDefinedDestinationFolder) throws IOException,
			URISyntaxException {
		// No URL given means the built-in documentation page is used.
		if (sourceUri == null) {
			sourceUri = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
		}
		Optional<String> htmlText = getHtmlPage(sourceUri);

		// A failed HTTP status throws earlier, so an empty result here means no content could be
		// read.
		if (htmlText.isEmpty()) {
			throw new InternalServerErrorException(
					"Could not download the website " + sourceUri + ". Try to store the Webpage on the Melnevo" +
							" Server and use a file url instead (e.g., doc-source-url=file:///C:/test.html on a " +
							"Windows server)." );
		}

		Document htmlDocument = Jsoup.parse(htmlText.get());
		List<String> writtenFiles = new ArrayList<>();
		// The class lookup may match other tags, which the loop below skips.
		Elements titles = htmlDocument.getElementsByClass("title");
		// The folder is resolved once for all checks; see locateTargetDir for the fallbacks.
		File targetDir = locateTargetDir(userDefinedDestinationFolder);
		for (Element titleElement : titles) {
			// extractDescription detaches every h3 from the section it processes. A later heading
			// from that same section then has no parent and is skipped, so each section is written
			// at most once.
			if (!titleElement.tagName().equals("h3") || !titleElement.hasParent()) {
				continue;
			}
			String checkTitle = titleElement.text();
			Element parent = titleElement.parent();
			URI linkResolvingURI = sourceUri;
			// Links in a local copy are resolved against the online page, so the written files
			// never point at the local file system.
			if (sourceUri.getScheme().equals("file")) {
				linkResolvingURI = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
			}
			String markdownDescription = extractDescription(parent, linkResolvingURI);
			// The file name is the sanitized heading plus ".md". Two headings that sanitize to the
			// same name write the same file, and the later one wins.
			File descriptionFile = overwriteFile(new File(targetDir,
					FileSystemUtils.toValidFileName(checkTitle) + ".md"), markdownDescription);
			writtenFiles.add( descriptionFile.getAbsolutePath());
		}
		// One absolute path per line after the header, in page order.
		return "Written Files: \n" + StringUtils.concat(writtenFiles, "\n");
	}

	/**
	 * Overridable so tests can capture the content instead of touching the disk.
	 */
	@VisibleForTesting
	protected @NonNull File overwriteFile(File descriptionFile, String markdownDescription) throws IOException {
		FileSystemUtils.writeFileUTF8(descriptionFile, markdownDescription);
		return descriptionFile;
	}

	/**
	 * This mutates the parsed page in place: headings, ids and links are changed before the
	 * section is serialized.
	 */
	private static String extractDescription(Element parent, URI uri) {
		String baseUrl = StringUtils.removeLastPart(uri.toString(), '/');
		parent.getElementsByTag("h3").remove();
		// Every id attribute is stripped from the section, so the written HTML carries none.
		parent.getElementsByAttribute("id").removeAttr("id");
		for (Element hrefElement : parent.getElementsByAttribute("href")) {
			String hrefLink = hrefElement.attr("href");
			if (hrefLink.startsWith("..")) {
				hrefElement.removeAttr("href");
				hrefElement.attr("href", baseUrl + "/" + hrefLink);
			}
		}
		// The returned text is the HTML of the whole section element, including its own tag.
		return parent.outerHtml();
	}

	@VisibleForTesting
	protected @NonNull File locateTargetDir(String configPath) {
		File targetConfigDir;
		// A user-given folder wins; otherwise the directory of melnevo.properties, otherwise the
		// working directory.
		if (!StringUtils.isEmpty(configPath)) {
			targetConfigDir = new File(configPath);
		} else if (MelnevoInstallationUtils.locateConfigFile("melnevo.properties").isPresent()) {
			targetConfigDir =
					MelnevoInstallationUtils.locateConfigFile("melnevo.properties").get().getParentFile();
		} else {
			targetConfigDir = new File("");
		}

		// The check files always go two levels below the chosen base, e.g.
		// "<base>/finding-descriptions/MODEL_ADVISOR".
		return new File(new File(targetConfigDir, "finding-descriptions"), EAnalysisTool.MODEL_ADVISOR.name());
	}

	/**
	 * Overridable so tests can supply a page without network or file access.
	 */
	@VisibleForTesting
	protected Optional<String> getHtmlPage(URI uri) throws IOException, URISyntaxException {
		// File URIs are read from disk in the system charset; every other scheme goes through an
		// HTTP GET.
		if (uri.getScheme().equalsIgnoreCase("file")) {
			File file = new File(uri);
			return Optional.ofNullable(FileSystemUtils.readFile(file, FileSystemUtils.SYSTEM_CHARSET));
		}

		try (CloseableHttpResponse response = getCloseableHttpResponse(uri)) {
			// EntityUtils decodes the body with the charset from the response's content type,
			// falling back to ISO-8859-1.
			return Optional.ofNullable(EntityUtils.toString(response.getEntity()));
		}

	}

	private static @NonNull CloseableHttpResponse getCloseableHttpResponse(URI uri) throws URISyntaxException,
			IOException {
		// The client is built with a one-minute value given in milliseconds.
		CloseableHttpClient httpclient =
				HttpClientUtils.createHttpClientBuilder(DurationUtils.ONE_MINUTE.toMillis()).build();
		HttpClientContext context =
				HttpClientUtils.getContext(uri.toURL().toString(), "", "", Collections.emptyList());
		CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);
		// A rejected status code throws an InternalServerErrorException. Otherwise the response is
		// returned still open, and the caller's try-with-resources closes it.
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Webserver", uri,
				InternalServerErrorException::new);
		return response;
	}
}
