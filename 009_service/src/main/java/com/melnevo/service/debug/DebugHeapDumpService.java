package com.melnevo.service.debug;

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

/**
 * Service for generating heap dumps.
 */
@Path("api/debug/heap-dump")
public class DebugHeapDumpService extends ServerRenderedPageServiceBase {

	/**
	 * The name of the bean that provides functionality to dump the heap. This is specific to HotSpot based JVMs like
	 * the one by Oracle or OpenJDK.
	 */
	private static final String HOTSPOT_MXBEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/** The MX bean instance. */
	private static volatile HotSpotDiagnosticMXBean mxBeanInstance;

	/** Retrieve the HTML form that initiates the download of a heap dump. */
	@GET
	@Operation(summary = "Retrieve heap dump form", description = "Provides a UI to download heap dump",
			tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getHeapDumpFormPage() {
		return buildHttpFormPage();
	}

	/**
	 * Returns a heap dump as HTTP file download.
	 *
	 * @param includeDeadObjects
	 * 		whether dead objects should be included.
	 * @return The response object.
	 * @throws InternalServerErrorException
	 * 		if the JVM does not support a heap dump MXBean, e.g., because not running on an HotSpot based JVM.
	 */
	@POST
	@Operation(summary = "Download heap dump", description = "Downloads a heap dump in HProf format. The API " +
			"requires a HotSpot-based JVM.", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.WILDCARD)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response downloadHeapDump(
			@Parameter(description = "Whether dead (i.e., unreachable) objects are included in the heap dump.")
			@FormParam("include-dead-objects") boolean includeDeadObjects) throws InternalServerErrorException, IOException {
		// A random file name keeps concurrent requests from overwriting each other's dump in the
		// shared temp directory.
		File heapDump = new File(FileSystemUtils.getTmpDir(), UUID.randomUUID() + ".hprof");
		HotSpotDiagnosticMXBean mxBean = getHotSpotDiagnosticMXBeanInstance();
		// The second argument is "live only", so it is the negation of includeDeadObjects.
		mxBean.dumpHeap(heapDump.getAbsolutePath(), !includeDeadObjects);

		// The file is streamed after this method returns, so it can only be deleted once copying
		// has finished.
		StreamingOutput streamingOutput = output -> {
			try (InputStream in = new BufferedInputStream(new FileInputStream(heapDump))) {
				FileSystemUtils.copy(in, output);
			} finally {
				// Deleted even when the copy fails, so an interrupted download does not leave a
				// large heap dump in the temp directory.
				heapDump.delete();
			}
		};

		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE,
				heapDump.getName());
	}

	/**
	 * Returns the HotSpot MX Bean instance. Initializes it, if needed.
	 */
	private static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBeanInstance() throws InternalServerErrorException {
		// Double-checked locking; the field is volatile so a thread that skips the lock sees a
		// fully built proxy.
		if (mxBeanInstance == null) {
			synchronized (DebugHeapDumpService.class) {
				if (mxBeanInstance == null) {
					mxBeanInstance = createMXBeanInstance(HOTSPOT_MXBEAN_NAME, HotSpotDiagnosticMXBean.class);
				}
			}
		}
		return mxBeanInstance;
	}

	/** Creates an instance of a given MX Bean. */
	private static <T> T createMXBeanInstance(String mxBeanName,
											  Class<T> mxBeanInterface) throws InternalServerErrorException {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			return ManagementFactory.newPlatformMXBeanProxy(server, mxBeanName, mxBeanInterface);
		} catch (Exception e) {
			// Any failure, for example on a JVM without the HotSpot diagnostic bean, becomes a 500
			// that names the bean.
			throw new InternalServerErrorException(
					String.format("Could not create %s MXBean. Does the JVM implement it?", mxBeanName), e);
		}
	}

}
