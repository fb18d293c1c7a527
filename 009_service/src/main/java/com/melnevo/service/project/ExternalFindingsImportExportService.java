/*
 * Exports custom external analysis groups and finding descriptions as a zip archive built in
 * memory, and imports them back from an uploaded zip; both require the
 * EDIT_EXTERNAL_FINDINGS_SCHEMA permission. Export writes a groups JSON entry and a descriptions
 * JSON entry at paths from BackupUtils, plus version entries. When a group name is given, the
 * descriptions are filtered by that group's mapping regex. Import walks the archive entries and
 * stores each entry whose name ends with the groups or descriptions file name. Both directions use
 * only the CUSTOM tool in the global ExternalFindingsGroupDescriptionIndex.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST service for uploading and downloading external findings descriptions
 * archives.
 */
@Path("api/external-findings")
public class ExternalFindingsImportExportService extends ApiBase {

	/** The path of the findings zip file */
	public static final String FINDINGS_ZIP_FILE_NAME = "custom-findings-descriptions.zip";

	/**
	 * Download external findings or a specific finding group definition and its
	 * findings as a zip archive.
	 */
	@GET
	@Path("export")
	@Operation(summary = "Export external findings", description = "Downloads external findings groups and descriptions as a zip archive", responses = {
			@ApiResponse(responseCode = "400", description = "The specified group could not be found.") }, tags = "Findings")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Produces("application/zip")
	public Response exportExternalFindings(
			@Parameter(description = "The group to export, if specified") @QueryParam(value = "group-name") String groupName)
			throws IOException, StorageException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(
				ExternalFindingsGroupDescriptionIndex.class);
		// The whole archive is built in memory before the response is made, so its size grows with
		// the number of stored descriptions.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		saveFindingsAndMelnevoVersionToZipStream(index, groupName, outputStream);
		// Read only after the helper returns, because the helper closes the zip stream, and that
		// close writes the archive's closing records.
		Object entity = outputStream.toByteArray();
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.ZIP_TYPE, FINDINGS_ZIP_FILE_NAME);
	}

	/**
	 * Upload and store uploaded external findings and/or group descriptions.
	 * Expected a valid zip file containing a descriptions file with
	 * {@link ExternalFindingsDescription}s in JSON format as created by the
	 * {@link #exportExternalFindings(String)} method.
	 */
	@POST
	@Path("import")
	@Consumes("multipart/form-data")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Import external findings", description = "Uploads external findings groups and/or descriptions put from a zip archive", responses = {
			@ApiResponse(responseCode = "400", description = "Provided finding groups and/or descriptions not"
					+ " consistent."),
			@ApiResponse(responseCode = "500", description = "The server could not read from input.") }, tags = "Findings")
	public void importExternalFindings(@Parameter(schema = @Schema(type = "string", format = "binary")) @FormDataParam("external-findings") FormDataBodyPart externalFindings)
			throws IOException, StorageException {
		InputStream inputStream = externalFindings.getValueAs(InputStream.class);
		if (inputStream == null) {
			// A body part that yields no stream is reported as a 500, matching the documented
			// response.
			throw new InternalServerErrorException("Could not read from input.");
		}

		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		// try-with-resources closes the zip stream, and with it the wrapped upload stream, even
		// when reading or storing fails.
		try (ZipArchiveInputStream zipArchiveInputStream = new ZipArchiveInputStream(
				new BufferedInputStream(inputStream))) {
			readGroupsAndFindings(zipArchiveInputStream, index);
		}
	}

	private static void readGroupsAndFindings(ZipArchiveInputStream zipArchiveInputStream,
			ExternalFindingsGroupDescriptionIndex index) throws IOException, StorageException {
		// Entries are matched by bare file name while export writes full paths, so an archive made
		// by export matches through the suffix test below.
		String externalFindingDescriptionsFilename = BackupUtils
				.getExternalFindingDescriptionsFilename(EAnalysisTool.CUSTOM);
		String externalFindingGroupsFilename = BackupUtils.getExternalFindingGroupsFilename(EAnalysisTool.CUSTOM);

		ZipArchiveEntry zipArchiveEntry;
		boolean foundFiles = false;
		// Entries are stored in archive order as soon as each is read, so a failure in a later
		// entry leaves earlier entries already stored.
		while ((zipArchiveEntry = zipArchiveInputStream.getNextEntry()) != null) {
			if (zipArchiveEntry.isDirectory()) {
				continue;
			}
			// The suffix test accepts the file in any folder; the descriptions name is tested
			// first, so it wins if an entry name ends with both.
			if (zipArchiveEntry.getName().endsWith(externalFindingDescriptionsFilename)) {
				// The zip stream yields only the current entry's bytes, so this reads exactly one
				// file before the loop moves to the next entry.
				saveDescriptions(StringUtils.bytesToString(FileSystemUtils.readStreamBinary(zipArchiveInputStream)),
						index);
				foundFiles = true;
			} else if (zipArchiveEntry.getName().endsWith(externalFindingGroupsFilename)) {
				saveGroups(StringUtils.bytesToString(FileSystemUtils.readStreamBinary(zipArchiveInputStream)), index);
				foundFiles = true;
			}
		}

		// An archive holding neither file gets a 400, while one holding only groups or only
		// descriptions is accepted.
		if (!foundFiles) {
			throw new BadRequestException("No file " + externalFindingDescriptionsFilename + " or "
					+ externalFindingGroupsFilename + " found in provided archive.");
		}
	}

	private static void saveFindingsAndMelnevoVersionToZipStream(ExternalFindingsGroupDescriptionIndex index,
			String groupName, OutputStream outputStream) throws IOException, StorageException, BadRequestException {
		ZipArchiveOutputStream findingsZipOutputStream = new ZipArchiveOutputStream(outputStream);

		String customGroupsFileName = BackupUtils.getExternalFindingGroupsPath(EAnalysisTool.CUSTOM);
		// An unknown group name throws a 400 here, before any entry is written to the archive.
		List<ExternalAnalysisGroup> groups = getGroups(groupName, index);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(groups)), customGroupsFileName);
		// By default every custom description is exported.
		Predicate<ExternalFindingsDescription> filter = x -> true;
		if (!StringUtils.isEmpty(groupName)) {
			// If the user has filtered by a group, we only export findings
			// matching the regex.
			Pattern pattern = Pattern.compile(groups.get(0).getMapping());
			filter = description -> pattern.matcher(description.getTypeId()).matches();
		}
		String customDescriptionsFileName = BackupUtils.getExternalFindingDescriptionsPath(EAnalysisTool.CUSTOM);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils
						.serializeToJSON(CollectionUtils.filter(index.getDescriptions(EAnalysisTool.CUSTOM), filter))),
				customDescriptionsFileName);
		// Version entries are added after both JSON entries, so the archive also records the
		// version that wrote it.
		BackupWriter.writeVersionEntries(findingsZipOutputStream);

		// Closing writes the zip's closing records; without it the bytes read by the caller would
		// not form a complete archive.
		findingsZipOutputStream.close();
	}

	private static List<ExternalAnalysisGroup> getGroups(String groupName,
			ExternalFindingsGroupDescriptionIndex index)
			throws StorageException, BadRequestException {
		// When StringUtils.isEmpty holds for the name, every custom group is exported and no
		// filter is applied later.
		if (StringUtils.isEmpty(groupName)) {
			return index.getGroups(EAnalysisTool.CUSTOM);
		}

		ExternalAnalysisGroup group = index.getGroup(groupName, EAnalysisTool.CUSTOM);
		if (group == null) {
			// A missing group gives a 400 here, not a 404.
			throw new BadRequestException("Group " + groupName + " not found!");
		}

		return Collections.singletonList(group);
	}

	private static void saveDescriptions(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws IOException, StorageException, BadRequestException {
		try {
			// The entry must hold a JSON array of descriptions; malformed JSON becomes a 400.
			ExternalFindingsDescription[] descriptions = JsonUtils.deserializeFromJson(findingsJson,
					ExternalFindingsDescription[].class);
			// Descriptions are stored under CUSTOM whatever the archive came from.
			index.storeDescriptions(Arrays.asList(descriptions), EAnalysisTool.CUSTOM);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Could not deserialize from json.", e);
		}
	}

	private static void saveGroups(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws IOException, StorageException, BadRequestException {
		try {
			// Imported groups go straight to storeGroups. The identifier, regex and duplicate-name
			// checks that the group service runs are not applied on this path.
			ExternalAnalysisGroup[] groups = JsonUtils.deserializeFromJson(findingsJson, ExternalAnalysisGroup[].class);
			index.storeGroups(Arrays.asList(groups), EAnalysisTool.CUSTOM);
		} catch (JsonSerializationException e) {
			throw new BadRequestException("Could not deserialize from json.", e);
		}
	}

}
