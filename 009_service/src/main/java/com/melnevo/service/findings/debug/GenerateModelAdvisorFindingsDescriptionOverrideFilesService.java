package com.melnevo.service.findings.debug;

import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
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
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jspecify.annotations.NonNull;

/**
 * The descriptions of the single Model Advisor findings are stored in separate files. This service generates the
 * corresponding file overrides from the documentation page of the Model Advisor checks.
 */
@Path("api/findings/debug/generate-findings-descriptions/model-advisor")
public class GenerateModelAdvisorFindingsDescriptionOverrideFilesService extends ApiBase {

	private static final URI MATHWORKS_MODEL_ADVISOR_DOC_PAGE = URI.create(
			"https://de.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html");

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Downloads extended finding descriptions for findings that "
			+ "we import from Model Advisor reports and stores them in a folder on disk. If the generated files "
			+ "are copied to the folder finding-descriptions in the Melnevo config, they will override the "
			+ "default descriptions.", tags = "Debugging")
	public String generateDescriptionFiles(
			@Parameter(description = "URL of the matlab page that contains the description of the model-advisor checks "
					+ "(page title is Model Advisor Checks for MAB and JMAAB Compliance). Defaults to the currently working url.") @QueryParam("doc-source-url") URI sourceUri,
			@Parameter(description = "The directory where we should write the description files to (defaults to the config directory).") @QueryParam("destination-folder") String userDefinedDestinationFolder)
			throws IOException {

		if (sourceUri == null) {
			// Default source
			sourceUri = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
		}

		// An empty result only comes from a non-200 HTTP status; I/O failures and interruption
		// propagate as IOException.
		Optional<String> htmlText = getHtmlPage(sourceUri);
		if (htmlText.isEmpty()) {
			throw new InternalServerErrorException("Could not download the website " + sourceUri
					+ ". Try to store the Webpage on the Melnevo Server and use a file url instead (e.g., doc-source-url=file:///C:/test.html on a Windows server).");
		}

		Document htmlDocument = Jsoup.parse(htmlText.get());
		List<String> writtenFiles = new ArrayList<>();
		Elements titles = htmlDocument.getElementsByClass("title");
		File targetDir = locateTargetDir(userDefinedDestinationFolder);

		for (Element titleElement : titles) {
			// Only h3 elements with a parent are used; the parent element holds the check's
			// description.
			if (!titleElement.tagName().equals("h3") || !titleElement.hasParent()) {
				continue;
			}

			String checkTitle = titleElement.text();
			Element parent = titleElement.parent();
			// A file URL would make links resolve against the local file, so links are resolved
			// against the public documentation page instead.
			URI linkResolvingURI = sourceUri;
			// fix broken links in case a file source url is selected
			if (sourceUri.getScheme().equals("file")) {
				linkResolvingURI = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
			}
			String markdownDescription = extractDescription(parent, linkResolvingURI);

			// The file name comes from the check title, so two checks whose titles map to the same
			// valid file name overwrite each other, and the last one wins.
			File descriptionFile = overwriteFile(
					new File(targetDir, FileSystemUtils.toValidFileName(checkTitle) + ".md"), markdownDescription);
			writtenFiles.add(descriptionFile.getAbsolutePath());
		}

		return "Written Files: \n" + StringUtils.concat(writtenFiles, "\n");
	}

	/**
	 * Separate method to allow easier testing.
	 */
	@VisibleForTesting
	protected @NonNull File overwriteFile(File descriptionFile, String markdownDescription) throws IOException {
		FileSystemUtils.writeFileUTF8(descriptionFile, markdownDescription);
		return descriptionFile;
	}

	/**
	 * Rewrites the given element in place (removes nested h3 titles and all id attributes,
	 * absolutizes hrefs) and returns its outer HTML. The caller passes the title's parent, so the
	 * live document is changed.
	 */
	private static String extractDescription(Element parent, URI uri) {
		// The base is the source URL minus its last path segment, e.g.
		// ".../ref/mab-jmaab-model-advisor-checks.html" becomes ".../ref", so "../x.html" turns
		// into ".../ref/../x.html".
		String baseUrl = StringUtils.removeLastPart(uri.toString(), '/');

		// we embed this into the finding html and only want one title
		parent.getElementsByTag("h3").remove();

		// we embed multiple findings on the same page potentially, so we need to ensure that the ids are unique
		parent.getElementsByAttribute("id").removeAttr("id");

		// fix broken relative href strings starting with .. by prefixing them with the path of our doc source
		for (Element hrefElement : parent.getElementsByAttribute("href")) {
			String hrefLink = hrefElement.attr("href");
			if (hrefLink.startsWith("..")) {
				hrefElement.removeAttr("href");
				hrefElement.attr("href", baseUrl + "/" + hrefLink);
			}
		}

		return parent.outerHtml();
	}

	@VisibleForTesting
	protected @NonNull File locateTargetDir(String configPath) {
		File targetConfigDir;
		// An explicit folder takes precedence; without one, the folder of melnevo.properties is
		// used, and failing that the relative empty path, i.e. the working directory.
		if (!StringUtils.isEmpty(configPath)) {
			targetConfigDir = new File(configPath);
		} else if (MelnevoInstallationUtils.locateConfigFile("melnevo.properties").isPresent()) {
			targetConfigDir = MelnevoInstallationUtils.locateConfigFile("melnevo.properties").get()
					.getParentFile();
		} else {
			targetConfigDir = new File("");
		}

		// Files always go to "finding-descriptions/MODEL_ADVISOR" below the chosen folder,
		// matching the override layout named in the operation summary.
		return new File(new File(targetConfigDir, "finding-descriptions"), EAnalysisTool.MODEL_ADVISOR.name());
	}

	/**
	 * Allow the abstraction of an HTTP request to be overwritten in tests - besides, file urls are supported as well.
	 */
	@VisibleForTesting
	protected Optional<String> getHtmlPage(URI uri) throws IOException {
		// The scheme check assumes an absolute URI; a URI without a scheme makes getScheme()
		// return null here.
		if (uri.getScheme().equalsIgnoreCase("file")) {
			File file = new File(uri);
			return Optional.ofNullable(FileSystemUtils.readFile(file, FileSystemUtils.SYSTEM_CHARSET));
		}

		try (HttpClient client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofMinutes(1))
				.followRedirects(HttpClient.Redirect.NORMAL).build()) {
			HttpRequest request = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofMinutes(1))
					.GET()
					.build();
			HttpResponse<String> response = client.send(request,
					HttpResponse.BodyHandlers.ofString());

			// Redirects are already followed, so this rejects only a final status other than 200.
			if (response.statusCode() != HttpURLConnection.HTTP_OK) {
				return Optional.empty();
			}
			return Optional.of(response.body());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting to IOException, so callers up the
			// stack can still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("HTTP request interrupted", e);
		}
	}

}
