package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service that converts analysis profiles between the Cppcheck Premium and Cppcheck Open Source variants.
 *
 * <p>
 * <b>Conversion logic</b>
 * </p>
 * <p>
 * When converting an analysis profile from one Cppcheck variant (old tool / old checks) to the other
 * (new tool / new checks), the following steps are performed:
 * </p>
 *
 * <b>1. Copy global options and carry over matching existing enablements</b>
 * <ul>
 *   <li>For each check of the old tool, its enablement is stored under the mirrored check id and the check is removed</li>
 *   <li>Global options are copied</li>
 *   <li>The {@code "Cppcheck…"} global option names are renamed to match the target variant</li>
 * </ul>
 *
 * <b>2. Fill groups with check enablements from the check-mapping TSV files of the target variant</b>
 * <ul>
 *   <li>For each check in the check-mapping list of the target variant that has a default enablement, the check is
 *   added to its quality indicator and group (both are created if missing).</li>
 *   <li>The check gets its default enablement from the TSV file, unless the corresponding check of the old profile
 *   had an enablement, which then overrides the default.</li>
 *   </ul>
 *
 * <b>3. Non-cppcheck tools, groups, and check enablements are carried over unchanged</b>
 *
 * <b>4. Clean up of empty groups</b>
 * <ul>
 *   <li>If a group does not have any checks left, it is removed</li>
 * </ul>
 *
 * <b>Important differences between both cppcheck analysis tools</b>
 * <ul>
 *     <li>The premium checks (but not the group name prefix) are prefixed with 'premium-' whereas the open source ones are not.</li>
 * </ul>
 */
@Path("api/analysis-profiles/convert-cppcheck")
public class AnalysisProfileCppcheckConversionService extends ApiBase {

	private static final String TARGET_PARAM_DESCRIPTION =
		"The Cppcheck variant to convert profiles to. Must be CPPCHECK_PREMIUM or CPPCHECK_INTERNAL (the "
			+ "open-source variant).";

	/**
	 * Convert all profiles on the instance that use the Cppcheck variant other than the target
	 * to the target variant. Returns a ZIP archive — does NOT modify stored profiles.
	 *
	 */
	@GET
	@Path("all-affected")
	@Produces("application/zip")
	@Operation(summary = "Convert all affected analysis profiles to the given Cppcheck variant.", description =
		"Finds all analysis profiles on this instance that use the OTHER Cppcheck variant (not the one specified " +
			"by the 'target' parameter), converts each to a copy using the target variant, and returns all copies in " +
			"a ZIP archive. Does not modify stored profiles — the returned files can be re-imported via "
			+ "POST /api/analysis-profiles/import.", tags = { "Analysis profiles", "Administration" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response convertAllAffectedProfiles(
		@Parameter(description = TARGET_PARAM_DESCRIPTION, required = true) @QueryParam("target") EAnalysisTool target)
		throws StorageException {
		validateTargetVariant(target);
		EAnalysisTool oldTool = opposite(target);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);

		List<AnalysisProfile> converted = new ArrayList<>();
		// Only profiles that list the opposite variant are included, so profiles without Cppcheck
		// or already on the target never appear in the archive.
		for (AnalysisProfile profile : analysisProfileIndex.getAllProfiles()) {
			if (profile.getTools().contains(oldTool)) {
				converted.add(convertProfile(profile, oldTool, target));
			}
		}
		// The archive is written lazily when the response is streamed; all conversions have
		// already run at this point, so a conversion failure surfaces before any bytes are sent.
		StreamingOutput stream = output -> writeProfilesAsZip(converted, output);
		return ResponseUtils.getFileDownloadResponse(stream, MoreMediaTypes.APPLICATION_ZIP_TYPE,
			"converted-cppcheck-profiles.zip");
	}

	/**
	 * Convert an uploaded profile to the given Cppcheck variant and return the converted file.
	 * Single-file upload returns the converted single profile (JSON); ZIP upload returns
	 * a ZIP of converted profiles. Does NOT modify stored profiles.
	 *
	 */
	@POST
	@Path("upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON, "application/zip" })
	@Operation(summary = "Convert an uploaded analysis profile (or ZIP of profiles) to the given Cppcheck variant.",
		description =
			"Accepts exactly one .tsanalysisprofile file or one ZIP archive containing such files. Profiles using the "
				+ "OTHER Cppcheck variant (not the 'target') are converted; profiles that already match the target "
				+ "(or contain no Cppcheck tools) pass through unchanged. The response format matches the input: a "
				+ "single .tsanalysisprofile for a single-file upload, or a ZIP archive for a ZIP upload. Does not "
				+ "modify stored profiles.", tags = { "Analysis profiles", "Administration" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response convertUploadedProfiles(
		@Parameter(description = TARGET_PARAM_DESCRIPTION, required = true) @QueryParam("target") EAnalysisTool target,
		@Parameter(required = true, schema = @Schema(type = "string", format = "binary")) @FormDataParam("analysis-profile") FormDataBodyPart uploadedFile)
		throws IOException {
		validateTargetVariant(target);
		if (uploadedFile == null) {
			throw new BadRequestException(
				"No file uploaded. Provide exactly one .tsanalysisprofile file or one ZIP archive in "
					+ "the 'analysis-profile' form parameter.");
		}

		EAnalysisTool oldTool = opposite(target);

		// The file name may be null; isZipArchive and withConvertedSuffix both treat null as "no
		// name", which selects the single-profile path and the fallback name.
		String uploadedFileName = uploadedFile.getContentDisposition().getFileName();
		byte[] data = uploadedFile.getEntityAs(byte[].class);

		// The choice between ZIP and single profile rests only on the ".zip" file name ending,
		// compared case-insensitively, not on the content.
		if (isZipArchive(uploadedFileName)) {
			List<AnalysisProfile> results = convertAll(extractProfilesFromZip(data, uploadedFileName), oldTool, target);
			StreamingOutput stream = output -> writeProfilesAsZip(results, output);
			return ResponseUtils.getFileDownloadResponse(stream, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				withConvertedSuffix(uploadedFileName, "converted-cppcheck-profiles.zip"));
		}

		AnalysisProfile profile = deserializeProfileOrFail(data, uploadedFileName);
		// A profile without the opposite variant is returned as uploaded, unconverted.
		AnalysisProfile result = profile;
		if (profile.getTools().contains(oldTool)) {
			result = convertProfile(profile, oldTool, target);
		}
		String fallback = FileSystemUtils.toSafeFilename(result.getName()) + ".tsanalysisprofile";
		return ResponseUtils.toFileDownload(result, EAnalysisProfileVersion.CURRENT_VERSION,
			withConvertedSuffix(uploadedFileName, fallback));
	}

	/** Returns the uploaded filename with {@code _converted} inserted before the extension, or {@code fallbackFileName} if no filename or extension was given. */
	private static String withConvertedSuffix(String uploadedFileName, String fallbackFileName) {
		if (uploadedFileName == null) {
			return fallbackFileName;
		}
		int dotIndex = uploadedFileName.lastIndexOf('.');
		// A dot at index 0 (for example ".zip") or no dot at all means there is no base name to
		// keep, so the fallback is used. Example: "a.b.zip" becomes "a.b_converted.zip".
		if (dotIndex <= 0) {
			return fallbackFileName;
		}
		return uploadedFileName.substring(0, dotIndex) + "_converted" + uploadedFileName.substring(dotIndex);
	}

	private static List<AnalysisProfile> convertAll(List<AnalysisProfile> profiles, EAnalysisTool oldTool,
			EAnalysisTool target) {
		List<AnalysisProfile> results = new ArrayList<>();
		for (AnalysisProfile profile : profiles) {
			if (profile.getTools().contains(oldTool)) {
				results.add(convertProfile(profile, oldTool, target));
			} else {
				results.add(profile);
			}
		}
		return results;
	}

	private static void validateTargetVariant(EAnalysisTool target) {
		if (target != EAnalysisTool.CPPCHECK_PREMIUM && target != EAnalysisTool.CPPCHECK_INTERNAL) {
			throw new BadRequestException(
				"Parameter 'target' must be CPPCHECK_PREMIUM or CPPCHECK_INTERNAL (got: " + target + ").");
		}
	}

	private static boolean isZipArchive(String uploadedFileName) {
		return uploadedFileName != null && uploadedFileName.toLowerCase(Locale.ROOT).endsWith(".zip");
	}

	private List<AnalysisProfile> extractProfilesFromZip(byte[] zipData, String uploadedFileName) throws IOException {
		List<AnalysisProfile> profiles = new ArrayList<>();
		try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipData))) {
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				// Directory entries carry no profile; every other entry must deserialize,
				// otherwise the whole upload is rejected, whatever its extension.
				if (entry.isDirectory()) {
					continue;
				}
				byte[] entryData = zipStream.readAllBytes();
				// The source is only used in error messages, as "archive.zip!inner/file".
				String source = uploadedFileName + "!" + entry.getName();
				profiles.add(deserializeProfileOrFail(entryData, source));
			}
		}
		return profiles;
	}

	private AnalysisProfile deserializeProfileOrFail(byte[] data, String source) {
		try {
			return AnalysisProfileUtils.deserializeAnalysisProfile(data);
		} catch (MigrationException e) {
			throw new BadRequestException(
				"Failed to load analysis profile from '" + source + "'. This usually means the profile was "
					+ "exported from a newer Melnevo version and uses an analysis profile version that "
					+ "this instance does not recognize. Run the conversion on a Melnevo instance with "
					+ "this newer Melnevo version. Cause: " + e.getMessage(), e);
		}
	}

	private static void writeProfilesAsZip(List<AnalysisProfile> profiles, OutputStream output) throws IOException {
		try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(output))) {
			for (AnalysisProfile profile : profiles) {
				// Entry names come from profile names only, so two profiles with the same safe
				// name give duplicate entries, which ZipOutputStream rejects with an exception.
				String entryName = FileSystemUtils.toSafeFilename(profile.getName()) + ".tsanalysisprofile";
				zipStream.putNextEntry(new ZipEntry(entryName));
				try {
					String json = MelnevoVersionContainer.toJson(profile, EAnalysisProfileVersion.CURRENT_VERSION);
					zipStream.write(json.getBytes(StandardCharsets.UTF_8));
				} catch (JsonSerializationException e) {
					throw new IOException("Failed to serialize analysis profile '" + profile.getName() + "'.", e);
				}
				zipStream.closeEntry();
			}
		}
	}

	/**
	 * Anything other than CPPCHECK_PREMIUM maps to CPPCHECK_PREMIUM; callers validate the target
	 * first.
	 */
	private static EAnalysisTool opposite(EAnalysisTool tool) {
		return tool == EAnalysisTool.CPPCHECK_PREMIUM ? EAnalysisTool.CPPCHECK_INTERNAL
				: EAnalysisTool.CPPCHECK_PREMIUM;
	}

	/**
	 * Perform the full conversion: map enablements, remove old Cppcheck config,
	 * and add new Cppcheck config.
	 */
	static AnalysisProfile convertProfile(AnalysisProfile oldProfile, EAnalysisTool oldTool, EAnalysisTool newTool) {
		Map<String, CheckMapping> oldCheckMappings = loadCheckMappings(oldTool);
		Map<String, CheckMapping> newCheckMappings = loadCheckMappings(newTool);

		boolean oldIsPremium = (oldTool == EAnalysisTool.CPPCHECK_PREMIUM);

		// This mutates oldProfile: the old variant's check options are removed from its groups
		// before the new profile is built from it.
		Map<String, String> mappedEnablements =
			extractAndMapEnablements(oldProfile, oldCheckMappings.keySet(), newCheckMappings.keySet(), oldIsPremium);

		// The new profile shares the old profile's indicator objects, so the new checks and group
		// removals below also change the groups of oldProfile.
		AnalysisProfile newProfile =
			buildNewProfile(oldProfile, oldTool, newTool, newCheckMappings, mappedEnablements);

		// Runs after the new checks are added, so only groups that held only old-variant checks
		// with no counterpart in the new mapping become empty and are dropped.
		cleanUpEmptyGroupsAndIndicators(newProfile);
		return newProfile;
	}

	/**
	 * Load the {@link CheckMapping} from the appropriate TSV file on the classpath.
	 */
	static Map<String, CheckMapping> loadCheckMappings(EAnalysisTool tool) {
		// The paths are resolved relative to CppcheckSynchronizer's package on the classpath.
		String tsvPath =
			(tool == EAnalysisTool.CPPCHECK_PREMIUM)
			? "premium/check-mappings.tsv"
			: "opensource/check-mappings.tsv";
		Resource mappingsFile = Resource.of(CppcheckSynchronizer.class, tsvPath);
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/**
	 * Extract the enablements of all check options of the old tool from the groups of the original analysis
	 * profile and remove these options from their groups. The check ids are mapped to the counter part of the new
	 * cppcheck tool.
	 *
	 * @param oldProfile  the profile to convert (is mutated: Cppcheck check options are removed)
	 * @param oldCheckIds all check IDs from the old tool's check-mapping TSV
	 * @param newCheckIds all check IDs from the new tool's check-mapping TSV
	 * @param oldIsPremium {@code true} if the old tool is CPPCHECK_PREMIUM
	 * @return map from mapped check ID to {@link EFindingEnablement} string
	 */
	static Map<String, String> extractAndMapEnablements(AnalysisProfile oldProfile, Set<String> oldCheckIds,
			Set<String> newCheckIds, boolean oldIsPremium) {
		Map<String, String> enablementMap = new HashMap<>();

		for (QualityIndicator indicator : oldProfile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				extractAndRemoveFromGroup(group, oldCheckIds, newCheckIds, oldIsPremium, enablementMap);
			}
		}
		return enablementMap;
	}

	private static void extractAndRemoveFromGroup(AnalysisGroup group, Set<String> oldCheckIds, Set<String> newCheckIds,
			boolean oldIsPremium, Map<String, String> enablementMap) {

		Set<String> optionsToRemove = new HashSet<>();
		for (String optionName : group.getOptionNames()) {
			// Options that are not in the old variant's TSV are left untouched in the group.
			if (!oldCheckIds.contains(optionName)) {
				continue; // not a check option
			}
			String newCheckId = mapCheckId(optionName, oldIsPremium);
			// An old check with no counterpart in the new TSV loses its enablement, but it is
			// still removed below. If several groups hold checks that map to the same new id, the
			// last one seen wins.
			if (newCheckId != null && newCheckIds.contains(newCheckId)) {
				enablementMap.put(newCheckId, group.getOptionValue(optionName));
			}
			optionsToRemove.add(optionName);
		}
		group.removeOptions(optionsToRemove);
	}

	/**
	 * Map the check's id of the original profile to the corresponding check id of the other variant, or
	 * {@code null} if there is none.
	 */
	private static String mapCheckId(String oldCheckId, boolean oldIsPremium) {
		// Premium ids must carry the "premium-" prefix. Example: "premium-misra-c-2012-1.1" maps
		// to "misra-c-2012-1.1"; the other way round the prefix is added unconditionally.
		if (oldIsPremium) {
			if (!oldCheckId.startsWith("premium-")) {
				return null;
			}
			return oldCheckId.substring("premium-".length());
		} else {
			return "premium-" + oldCheckId;
		}
	}

	/**
	 * Build a new profile from the old one but with updated cppcheck qualities, groups and checks
	 * from the new variant.
	 */
	static AnalysisProfile buildNewProfile(AnalysisProfile oldProfile, EAnalysisTool oldTool, EAnalysisTool newTool,
			Map<String, CheckMapping> newCheckMappings, Map<String, String> mappedEnablements) {

		Set<EAnalysisTool> newTools = EnumSet.noneOf(EAnalysisTool.class);
		newTools.addAll(oldProfile.getTools());
		// Removing before adding keeps the new tool even if the old and new tool were the same.
		newTools.remove(oldTool);
		newTools.add(newTool);

		AnalysisProfile newProfile = new AnalysisProfile(oldProfile.getName(), oldProfile.getDescription(),
				oldProfile.getLanguages(), newTools);

		// Step 1: Copy all indicators to the new profile
		for (QualityIndicator indicator : oldProfile.getQualityIndicators()) {
			// Indicators are added by reference, not copied.
			newProfile.addQualityIndicator(indicator);
		}

		// Step 2: Copy global options, renaming the old tool's prefix to the new one
		for (String optionName : oldProfile.getOptionNames()) {
			// Only the two exact option names per variant are renamed; every other option name is
			// copied as it is.
			String newOptionName = renameCppcheckGlobalOption(optionName, oldTool);
			newProfile.setOptionValue(newOptionName, oldProfile.getOptionValue(optionName));
		}

		// Step 3: Add the checks of the new cppcheck tool from its TSV mapping, keeping enablements carried over from the old profile
		addNewCppcheckGroups(newProfile, newCheckMappings, mappedEnablements);
		return newProfile;
	}

	/**
	 * Rename global options that carry the old tool's name as a prefix to the new tool's name.
	 */
	private static String renameCppcheckGlobalOption(String optionName, EAnalysisTool oldTool) {

		if (oldTool == EAnalysisTool.CPPCHECK_PREMIUM) {
			if (optionName.equals("Cppcheck Premium: Enabled Checks for C")) {
				return "Cppcheck: Enabled Checks for C";
			} else if (optionName.equals("Cppcheck Premium: Additional arguments")) {
				return "Cppcheck: Additional arguments";
			}
		} else { // CPPCHECK_INTERNAL -> CPPCHECK_PREMIUM
			if (optionName.equals("Cppcheck: Enabled Checks for C")) {
				return "Cppcheck Premium: Enabled Checks for C";
			} else if (optionName.equals("Cppcheck: Additional arguments")) {
				return "Cppcheck Premium: Additional arguments";
			}
		}
		return optionName;
	}

	/**
	 * Add all checks from the new cppcheck tool's check mapping to their groups, using the enablement carried over
	 * from the old analysis profile if there is one and the default enablement otherwise.
	 */
	private static void addNewCppcheckGroups(AnalysisProfile profile, Map<String, CheckMapping> newCheckMappings,
			Map<String, String> mappedEnablements) {

		for (CheckMapping mapping : newCheckMappings.values()) {

			// Checks without a default enablement are skipped entirely, even if the old profile
			// had an enablement mapped to them.
			EFindingEnablement effectiveDefaultEnablement = mapping.getEffectiveDefaultEnablement();
			if (effectiveDefaultEnablement == null) {
				continue; // No default enablement
			}
			// Fallback to default enablement if no custom enablement was set from the old analysis profile
			String enablement = mappedEnablements.getOrDefault(mapping.checkId, effectiveDefaultEnablement.name());

			QualityIndicator indicator = findOrCreateIndicator(profile, mapping.category);
			AnalysisGroup group = findOrCreateGroup(indicator, mapping.group);
			group.setOptionValue(mapping.checkId, enablement);
		}
	}

	/**
	 * Find an existing quality indicator with the given name in the profile, or create a new empty one.
	 */
	private static QualityIndicator findOrCreateIndicator(AnalysisProfile profile, String name) {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// Names are matched exactly and case-sensitively; the first match wins, so a
			// differently spelled name creates a second indicator.
			if (indicator.getName().equals(name)) {
				return indicator;
			}
		}
		QualityIndicator newIndicator = new QualityIndicator(name);
		profile.addQualityIndicator(newIndicator);
		return newIndicator;
	}

	/**
	 * Find an existing analysis group with the given name, or create a new empty one.
	 */
	private static AnalysisGroup findOrCreateGroup(QualityIndicator indicator, String name) {
		for (AnalysisGroup group : indicator.getGroups()) {
			if (group.getName().equals(name)) {
				return group;
			}
		}
		AnalysisGroup newGroup = new AnalysisGroup(name);
		indicator.addGroup(newGroup);
		return newGroup;
	}

	/**
	 * Remove analysis groups that have no options from all {@link QualityIndicator}s of the profile.
	 */
	static void cleanUpEmptyGroupsAndIndicators(AnalysisProfile profile) {
		// Indicators that end up with no groups are kept; only the groups themselves are removed.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// Empty groups are collected first and removed after the loop, so the group list is
			// not modified while it is being iterated.
			List<AnalysisGroup> emptyGroups = new ArrayList<>();
			for (AnalysisGroup group : indicator.getGroups()) {
				if (group.getOptionNames().isEmpty()) {
					emptyGroups.add(group);
				}
			}
			emptyGroups.forEach(indicator::removeGroup);
		}
	}
}
