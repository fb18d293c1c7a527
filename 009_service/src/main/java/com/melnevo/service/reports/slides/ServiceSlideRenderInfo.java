/*
 * Adapts a service info object to ISlideRenderInfo by forwarding each getter to it, so slide
 * rendering gets its index layer, permissions and user from the service context.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.ISlideRenderInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.IMelnevoServiceInfo;

public class ServiceSlideRenderInfo implements ISlideRenderInfo {

	private final IMelnevoServiceInfo serviceInfo;

	/**
	 * A null argument is stored unchecked and fails only when a getter is called.
	 */
	public ServiceSlideRenderInfo(IMelnevoServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	@Override
	public IndexLayer getIndexLayer() {
		return serviceInfo.getIndexLayer();
	}

	@Override
	public ServicePermissions getPermissions() {
		return serviceInfo.getPermissions();
	}

	@Override
	public User getUser() {
		return serviceInfo.getUser();
	}
}
