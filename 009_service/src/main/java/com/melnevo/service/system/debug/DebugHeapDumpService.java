/*
 * Serves an admin page and a form-post endpoint that capture a heap dump of the running JVM and
 * return it as an .hprof download. The POST handler writes the dump to a uniquely named temporary
 * file through the HotSpot diagnostic MXBean. It then returns a streaming body that copies that
 * file into the response and deletes it. The MXBean proxy is created lazily and kept in a static
 * volatile field that all requests share.
 */
package com.melnevo.service.system.debug;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.UUID;

import javax.management.MBeanServer;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

@Path("api/system/debug/heap-dump")
public class DebugHeapDumpService extends ServerRenderedPageServiceBase {

	private static final String HOTSPOT_MXBEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
	/**
	 * Set lazily by getHotSpotDiagnosticMXBeanInstance. It is volatile so that a thread which sees
	 * it non-null outside the lock also sees the fully built proxy.
	 */
	private static volatile HotSpotDiagnosticMXBean mxBeanInstance;

	@GET
	@Operation(summary = "Retrieve heap dump form", description = "Provides a UI to download heap dump.", tags = {
			"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getHeapDumpFormPage() {
		return buildHttpFormPage();
	}

	@POST
	@Operation(summary = "Download heap dump", description = "Downloads a heap dump in HProf format. The API requires a HotSpot-based JVM.", tags = {
			"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response downloadHeapDump(
			@Parameter(description = "Whether dead (i.e., unreachable) objects are included in the heap dump.") @FormParam("include-dead-objects") boolean includeDeadObjects)
			throws InternalServerErrorException, IOException {
		// The random UUID name keeps concurrent requests off the same path, since dumpHeap refuses
		// to write to a file that already exists.
		File heapDump = new File(FileSystemUtils.getTmpDir(), UUID.randomUUID() + ".hprof");
		HotSpotDiagnosticMXBean mxBean = getHotSpotDiagnosticMXBeanInstance();

		// The second argument of dumpHeap means live objects only, so it is the inverse of the
		// form flag: an unchecked box (false) passes true and leaves dead objects out.
		mxBean.dumpHeap(heapDump.getAbsolutePath(), !includeDeadObjects);

		// The file is read only when the container writes the response body, so it has to exist
		// until then; the finally block removes it whether the copy succeeds or fails.
		StreamingOutput streamingOutput = output -> {
			try (InputStream in = new BufferedInputStream(new FileInputStream(heapDump))) {
				FileSystemUtils.copy(in, output);
			} finally {
				// cleanup heap dump file (has been copied to response handle)
				heapDump.delete();
			}
		};

		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE,
				heapDump.getName());
	}

	/** @return A vendor specific HotSpot MXBean instance. */
	private static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBeanInstance() throws InternalServerErrorException {
		// Double-checked locking: the outer test skips the lock once the proxy exists, and the
		// inner test stops two threads that both saw null from creating it twice. If creation
		// throws, the field stays null and a later call tries again.
		if (mxBeanInstance == null) {
			synchronized (DebugHeapDumpService.class) {
				if (mxBeanInstance == null) {
					mxBeanInstance = createMXBeanInstance(HOTSPOT_MXBEAN_NAME, HotSpotDiagnosticMXBean.class);
				}
			}
		}
		return mxBeanInstance;
	}

	private static <T> T createMXBeanInstance(String mxBeanName, Class<T> mxBeanInterface)
			throws InternalServerErrorException {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// Any failure here, such as the name not being registered on a non-HotSpot JVM, is
			// rethrown below as an HTTP 500.
			return ManagementFactory.newPlatformMXBeanProxy(server, mxBeanName, mxBeanInterface);
		} catch (Exception e) {
			throw new InternalServerErrorException(
					String.format("Could not create %s MXBean. Does the JVM implement it?", mxBeanName), e);
		}
	}
}
