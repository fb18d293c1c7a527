package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.ArrayList;
import java.util.List;

/** Combines the fragments of several contributors into one fragment, which changes when any of them changes. */
public class CombiningContributor implements IETagContributor {

	/** The combined contributors, in the order of their fragments. */
	private final List<IETagContributor> contributors;

	/** Constructor. */
	public CombiningContributor(List<IETagContributor> contributors) {
		this.contributors = List.copyOf(contributors);
	}

	/** Returns the fragments of all contributors, in their order, as a list, e.g. {@code "[a, b]"}. */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		List<String> fragments = new ArrayList<>();
		for (IETagContributor contributor : contributors) {
			fragments.add(contributor.generateETagFragment(requestContext, serviceInfo));
		}
		return fragments.toString();
	}
}
