package com.melnevo.core.permissions;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Filters a list of objects based on their (instance specific) permissions.
 */
public class PermissionFilter<S, T> {

	private final PermissionLookup<T> permissionLookup;

	private final Function<S, String> identityExtractor;

	private final T neededPermission;

	/**
	 * Creates a new permission filter.
	 * @param permissionLookup the lookup giving the permission
	 * @param identityExtractor a function extracting the identity from the object that should be checked
	 * @param neededPermission the permission that is needed for an object
	 */
	public PermissionFilter(PermissionLookup<T> permissionLookup, Function<S, String> identityExtractor,
			T neededPermission) {
		this.permissionLookup = permissionLookup;
		this.identityExtractor = identityExtractor;
		this.neededPermission = neededPermission;
	}

	/**
	 * Filters the given list.
	 */
	public List<S> filter(List<S> objects) {
		// Keeps the input order and returns a new list; the input list is left unchanged.
		return objects.stream().filter(object -> permissionLookup.hasPermission(identityExtractor.apply(object), neededPermission)).collect(Collectors.toList());
	}
}
