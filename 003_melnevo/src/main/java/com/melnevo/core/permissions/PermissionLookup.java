package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Describes the available permissions for resources (e.g. instances or projects) in the original scope got queried.
 *
 * <p>
 * The type parameter describes the permissions the lookup stores.
 * </p>
 */
public class PermissionLookup<T> {

    /**
     * A set of permissions which apply to any resource and which are therefore returned when {@link
     * #getPermissions(String)} or {@link #getPermissions(List)} is queried.
     */
    @JsonProperty
    private final Set<T> instanceGlobalPermissions;

    /**
     * A map holding resource-specific permissions. This map contains an entry for each resource (e.g. instance or
     * project) for which specific permissions were retrieved in the initial query. The returned set can be empty.
     */
    @JsonProperty
    private final Map<String, Set<T>> instanceSpecificPermissions;

    /**
     * Constructs a new {@link PermissionLookup} with the passed permissions.
     *
     * @param globalPermissions         a set of permissions which apply to any resource
     * @param instanceSpecificPermissions a map holding resource-specific permissions. The map is expected to contain an
     *                                  entry for each resource for which specific permissions were retrieved (and can
     *                                  therefore contain empty sets).
     */
    PermissionLookup(Set<T> globalPermissions, Map<String, Set<T>> instanceSpecificPermissions) {
        // Both collections are stored as passed, with no copy and no null check, so later changes
        // the caller makes to them show up in every lookup.
        this.instanceGlobalPermissions = globalPermissions;
        // A missing key and a key with an empty set are handled the same by the lookups below:
        // both add nothing beyond the global permissions.
        this.instanceSpecificPermissions = instanceSpecificPermissions;
    }

    /**
     * Returns the permissions for the resource with the passed {@code instanceId}, which is a union of the global
     * permissions and the instance specific permissions for the passed instance.
     * <p>
     * If the permissions of none instance-specific resource were retrieved, you can pass any {@code instanceId}. The
     * method then only returns the global permissions.
     */
    public Set<T> getPermissions(String instanceId) {
        // An unknown instanceId falls back to an empty set, so the global permissions alone come
        // back. For example, global {A} plus specific {"p1" -> {B}} gives {A, B} for "p1" and {A}
        // for "p2".
        return CollectionUtils.unionSet(instanceGlobalPermissions,
                instanceSpecificPermissions.getOrDefault(instanceId, CollectionUtils.emptySet()));
    }

    /**
     * Returns the permissions for all the resource with the passed {@code instanceId}s, which is a union of the global
     * permissions and the instance specific permissions for the passed instances. If a permission was retrieved, it is
     * included in the returned set. If no permission for a certain {@code instanceId} was retrieved, it is ignored.
     */
    public Set<T> getPermissions(List<String> instanceIds) {
        // Ids with no entry are dropped by the nonNull filter, and a permission held by several
        // ids appears only once in the result. An empty list therefore yields just the global
        // permissions.
        Set<T> allKnownSpecificPermissions = instanceIds.stream().map(instanceSpecificPermissions::get)
                .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());

        return CollectionUtils.unionSet(instanceGlobalPermissions, allKnownSpecificPermissions);
    }

    /**
     * Returns {@code true} if and only if the lookup contains the passed {@code permission} for the resource with the
     * passed {@code instanceId}.
     * <p>
     * If none instance-specific permission of the resource was retrieved, you can pass any {@code instanceId}. The
     * method then only checks the global permissions.
     */
    public boolean hasPermission(String instanceId, T permission) {
        // A permission granted only globally counts here, even for an id that has no entry of its
        // own.
        return getPermissions(instanceId).contains(permission);
    }

    /**
     * Returns {@code true} if and only if the lookup contains the passed instance-specific {@code permission} for the
     * resource with the passed {@code instanceId} alone, i.e., no global permission is considered.
     */
    public boolean hasInstanceSpecificPermission(String instanceId, T permission) {
        // Global permissions are left out on purpose, so this returns false for a permission that
        // is granted only globally.
        return getInstanceSpecificPermissions().getOrDefault(instanceId, CollectionUtils.emptySet()).contains(permission);
    }

    /** Returns the instance-specific permissions managed by this lookup. */
    /* package */ Map<String, Set<T>> getInstanceSpecificPermissions() {
        // The returned view cannot be used to change the map, but it does not stop changes to the
        // inner sets.
        return CollectionUtils.asUnmodifiable(instanceSpecificPermissions);
    }
}
