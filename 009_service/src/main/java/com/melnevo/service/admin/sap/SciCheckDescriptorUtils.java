package com.melnevo.service.admin.sap;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for locating SCI check descriptions and selecting the SAP system to read them from.
 */
public final class SciCheckDescriptorUtils {

  /**
   * @return the location of the check-descriptions folder for an ABAP system.
   */
  public static CanonicalFile buildCheckDescriptionsLocation(String sapConnectionConfigId, ServerOptionIndex index)
      throws StorageException {
    return AbapRepositoryUtil.buildRepositoryLocation(sapConnectionConfigId, "check-descriptions", index);
  }

  /**
   * @return the SAP system that a) has a valid connection to the project and b) has the highest ABAP version among
   * those.
   */
  public static Optional<String> getSapConnectionWithMostRecentAbapVersion(String project, IndexLayer indexLayer)
      throws StorageException {
    Set<String> sapConnectionConfigIds =
        AbapProjectUtils.resolveSapConfigurationIdsForProject(
            indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
            indexLayer.openMetaIndex(IProjectId.getInstance(project)));

    SapVersionIndex sapVersionIndex = indexLayer.openGlobalIndex(SapVersionIndex.class);
    ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

    // Keys are reduced to the text after the last "/", so two descriptions whose keys share that
    // last part make toMap throw an IllegalStateException. A null fetchFromSapSystem value makes
    // toMap throw a NullPointerException.
    Map<String, Boolean> sapConnectionConfigIdsToDescriptions =
        AbapSystemDescription.getAllInstances(serverOptionIndex).entrySet().stream()
            .collect(Collectors.toMap(entry -> StringUtils.getLastPart(entry.getKey(), "/"),
                entry -> entry.getValue().fetchFromSapSystem));

    Map<String, SapVersion> allSapConnectionConfigIdsToVersions = sapVersionIndex.getVersionsByConnectionId();
    Map<String, SapSystemVersionAndConnectionState> result = new HashMap<>();

    // Only connection ids that belong to the project and also have a system description are kept.
    // A known description with no stored version falls back to the default version, so it can
    // still be chosen.
    for (String sapConnectionConfigId : sapConnectionConfigIds) {
      if (sapConnectionConfigIdsToDescriptions.containsKey(sapConnectionConfigId)) {
        // The flag stored here is fetchFromSapSystem, and it counts as "connected" when picking a
        // system.
        boolean connected = sapConnectionConfigIdsToDescriptions.get(sapConnectionConfigId);
        SapVersion sapVersion = allSapConnectionConfigIdsToVersions.getOrDefault(sapConnectionConfigId,
            SapVersion.getDefaultVersion());
        SapSystemVersionAndConnectionState versionAndConnectionState =
            new SapSystemVersionAndConnectionState(sapVersion, connected);

        result.put(sapConnectionConfigId, versionAndConnectionState);
      }
    }

    return sortAndGetSapSystemWithMostRecentAbapVersion(result);
  }

  /**
   * @return the SAP system that a) has a valid connection and b) has the highest ABAP version among those.
   */
  public static Optional<String> getSapConnectionWithMostRecentAbapVersion(SapVersionIndex sapVersionIndex,
                                                                           ServerOptionIndex serverOptionIndex)
      throws StorageException {
    Map<String, Boolean> sapConnectionConfigIdsToDescriptions =
        AbapSystemDescription.getAllInstances(serverOptionIndex).entrySet().stream()
            .collect(Collectors.toMap(entry -> StringUtils.getLastPart(entry.getKey(), "/"),
                entry -> entry.getValue().fetchFromSapSystem));

    Map<String, SapSystemVersionAndConnectionState> result = new HashMap<>();
    Map<String, SapVersion> sapConnectionConfigIdsToVersions = sapVersionIndex.getVersionsByConnectionId();

    // Unlike the project variant, every described system is a candidate here. Any system without a
    // stored version gets the default version.
    for (Map.Entry<String, Boolean> entry : sapConnectionConfigIdsToDescriptions.entrySet()) {
      String sapConnectionConfigId = entry.getKey();
      boolean connected = entry.getValue();
      if (sapConnectionConfigIdsToVersions.containsKey(sapConnectionConfigId)) {
        SapVersion sapVersion = sapConnectionConfigIdsToVersions.get(sapConnectionConfigId);
        SapSystemVersionAndConnectionState versionAndConnectionState =
            new SapSystemVersionAndConnectionState(sapVersion, connected);

        result.put(sapConnectionConfigId, versionAndConnectionState);
      } else {
        result.put(sapConnectionConfigId,
            new SapSystemVersionAndConnectionState(SapVersion.getDefaultVersion(), connected));
      }
    }

    return sortAndGetSapSystemWithMostRecentAbapVersion(result);
  }

  /**
   * @param sapConnectionConfigIdsToVersions the SAP systems (represented by their connection ids) to choose from and
   *                                         their ABAP version.
   * @return the connection id of the SAP system with the highest ABAP version or empty if no SAP system could be found.
   */
  static Optional<String> sortAndGetSapSystemWithMostRecentAbapVersion(
      Map<String, SapSystemVersionAndConnectionState> sapConnectionConfigIdsToVersions) {
    // Systems that are not connected are dropped before comparing. If none remain, or the map is
    // empty, the result is empty. When two systems have the same basis version, which one max
    // returns depends on HashMap iteration order.
    Optional<Map.Entry<String, SapSystemVersionAndConnectionState>> mostRecentSapSystem =
        sapConnectionConfigIdsToVersions.entrySet().stream()
            // Select only systems with valid connection
            .filter(entry -> entry.getValue().connected)
            // Select the one with the highest Abap version
            .max(Map.Entry.comparingByValue(
                Comparator.comparing(v -> v.sapVersion.getAbapVersion())));
    return mostRecentSapSystem.map(Map.Entry::getKey);
  }

  /**
   * Pairs a system's ABAP version with its fetch flag, so the filter and the comparison can use
   * both.
   */
  record SapSystemVersionAndConnectionState(SapVersion sapVersion, boolean connected) {
  }

  /**
   * @return whether the sci check message description is known to be self-explanatory.
   */
  public static boolean checkOffersSelfExplanatoryMessages(String sciCheck) {
    // The checks are matched by prefix, so any check name that starts with one of these prefixes
    // also qualifies.
    return isExtendedCheck(sciCheck) ||
        isSegregationOfDutiesCheck(sciCheck) ||
        isCompoundingConsistencyCheck(sciCheck) ||
        isServiceAdaptationDefinitionLangCheck(sciCheck);
  }

  private static boolean isExtendedCheck(String sciCheck) {
    return sciCheck.startsWith("EXTENDED_CHECK");
  }

  private static boolean isSegregationOfDutiesCheck(String sciCheck) {
    return sciCheck.startsWith("SOD1") || sciCheck.startsWith("SOD2");
  }

  private static boolean isCompoundingConsistencyCheck(String sciCheck) {
    return sciCheck.startsWith("COMP_PROCS_CONS");
  }

  private static boolean isServiceAdaptationDefinitionLangCheck(String sciCheck) {
    return sciCheck.startsWith("CL_CI_SADL_VOCAN_4ATC");
  }

  /**
   * @return the readable name without the appended escaped ID.
   */
  public static String getReadableNameWithoutEscapedId(String readableName) {
    // The name is expected to end with an escaped ID suffix, for example "Foo \(Bar\) \(ID\)"
    // gives "Foo (Bar)". The second-to-last "\(" marks where the suffix starts, so a name with
    // fewer than two escaped brackets is returned unchanged.
    int index = readableName.lastIndexOf("\\(");
    // We found the last escaped opening bracket
    if (index > -1) {
      // Search for the next (second to last) bracket
      index = readableName.substring(0, index).lastIndexOf("\\(");
      // With only one escaped bracket, that bracket is treated as part of the name rather than an
      // ID, so nothing is cut.
      if (index > -1) {
        // Retrieve the name up to this opening bracket and remove trailing whitespace
        String result = readableName.substring(0, index).trim();
        // Translate escaped brackets and asterisks to create a readable name
        result = result.replace("\\(", "(");
        result = result.replace("\\)", ")");
        result = result.replace("\\*", "*");
        return result;
      }
    }
    return readableName;
  }

  private SciCheckDescriptorUtils() {
    throw new UtilsInstantiationNotSupportedException();
  }
}
