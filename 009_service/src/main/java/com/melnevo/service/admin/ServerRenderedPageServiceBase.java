package com.melnevo.service.admin;

import com.melnevo.core.utils.VelocityEngineUtils;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.VisibleForTesting;

/** Base class for REST endpoints serving html (e.g., form endpoints). */
public abstract class ServerRenderedPageServiceBase extends ApiBase {

	/**
	 * The {@link ContainerRequestContext} of the current REST request. Injected
	 * by JAX-RS.
	 */
	@Context
	protected ContainerRequestContext containerRequestContext;

	private Supplier<String> csrfTokenSupplier =
			() -> serviceInfo.getAuthenticationRequestHandler().getCsrfToken(containerRequestContext);

	/**
	 * @see #csrfTokenSupplier
	 */
	@VisibleForTesting
	public void setCsrfTokenSupplier(Supplier<String> csrfTokenSupplier) {
		this.csrfTokenSupplier = csrfTokenSupplier;
	}

	/**
	 * Constructs an HTML form page for a REST endpoint. To avoid having big
	 * String variables representing HTML inside Java code, we instead use a
	 * velocity template with the same package and filename, adding "Page.vm"
	 * to the class name. e.g., com/melnevo/service/TestMethodImpactService
	 * belongs to resources/com/melnevo/service/TestMethodImpactServicePage.vm
	 * (see resources folder)
	 */
	public String buildHttpFormPage() {
		String templateName = getTemplatePathForCurrentClass();
		return buildHttpFormPageForTemplate(templateName, Collections.emptyMap());
	}

	/**
	 * Returns the path of the velocity page template for the current class. By default this is
	 * com/melnevo/service/TestMethodImpactService belongs to
	 * resources/com/melnevo/service/TestMethodImpactServicePage.vm
	 */
	protected String getTemplatePathForCurrentClass() {
		return getClass().getName().replace(".", "/") + "Page.vm";
	}

	/**
	 * Constructs an HTML form page for a REST endpoint. To avoid having big
	 * String variables representing HTML inside Java code, we instead use a
	 * velocity template with the same package and filename, adding "Page.vm"
	 * to the class name. e.g., com/melnevo/service/TestMethodImpactService
	 * belongs to resources/com/melnevo/service/TestMethodImpactServicePage.vm
	 * (see resources folder)
	 *
	 * @param templatePath       The path of the template.
	 * @param templateParameters The extra parameters to pass into the template.
	 */
	protected String buildHttpFormPageForTemplate(String templatePath, Map<String, Object> templateParameters) {
		HashMap<String, Object> parameterMap = new HashMap<>(templateParameters);
		parameterMap.put("csrfToken", csrfTokenSupplier.get());
		return VelocityEngineUtils.renderTemplate(templatePath, parameterMap);
	}

}
