/*
 * Calls SDKBundleEmulator.run with a device file's properties plus kvem.device.file naming that
 * file, then checks its exit value and what it prints. Standard output is redirected into a buffer
 * before each test and restored after, so printed lines can be compared as text. One test checks
 * the folder and option lines for a normal start. The others check that an unreadable descriptor
 * or an unusable device path gives 1.
 */
package com.nokia.phone.concept.sdk.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SDKBundleEmulatorTest {
	
	/**
	 * Resolved against the working directory, so the tests must run from the folder that holds
	 * this relative path.
	 */
	private static final File DEVICE_FILE =
			new File("stubs/devices/Prototype/Prototype.properties").getAbsoluteFile();
	
	@TempDir
	Path tmp;
	
	/**
	 * Kept so restoreOutput can put the real stream back; otherwise later tests would print into
	 * this buffer.
	 */
	private final PrintStream originalOut = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	@BeforeEach
	void captureOutput() {
		System.setOut(new PrintStream(out, true));
	}
	
	@AfterEach
	void restoreOutput() {
		System.setOut(originalOut);
	}
	
	private Properties deviceProperties() throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(DEVICE_FILE)) {
			props.load(in);
		}
		// run locates the device folder through this key, as the last test shows by removing or
		// breaking it.
		props.setProperty("kvem.device.file", DEVICE_FILE.getPath());
		return props;
	}
	
	private String outputEndingWith(String lastLine) throws Exception {
		// Waits up to ten seconds, checking every 20 ms, for the output to end with the given
		// line. This lets the comparison see the whole output, and on timeout it returns whatever
		// has arrived.
		for (long end = System.currentTimeMillis() + 10000;
				!out.toString().endsWith(lastLine + "\n") && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		return out.toString();
	}
	
	@Test
	void startsTheEmulatorInItsBinFolderWithTheOptionsBuilt() throws Exception {
		Path jad = Files.createFile(tmp.resolve("app.jad"));
		
		int rval = new SDKBundleEmulator().run(deviceProperties(), new String[] {
				"-classpath", "app.jar", "-descriptor", jad.toString(), "-debugger", "-port", "5005" });
		
		assertEquals(0, rval);
		// Expected output is the canonical bin folder beside the device file, then one line per
		// option. -debugger and -port 5005 become -Xdebug and -Xrunjdwp with address 5005, and the
		// descriptor is passed as -Xdescriptor.
		assertEquals(new File(DEVICE_FILE.getParentFile(), "bin").getCanonicalPath() + "\n"
				+ "-Xverbose:exceptions,class\n"
				+ "-classpath\n"
				+ "app.jar\n"
				+ "-Xdebug\n"
				+ "-Xrunjdwp:transport=dt_socket,address=5005\n"
				+ "-Xdescriptor:" + jad + "\n",
				outputEndingWith("-Xdescriptor:" + jad));
	}
	
	@Test
	void returnsTheEmulatorsFailureWhenTheDescriptorCannotBeRead() throws Exception {
		String missing = tmp.resolve("missing.jad").toString();
		
		// The descriptor path does not exist, and run reports 1.
		assertEquals(1, new SDKBundleEmulator().run(deviceProperties(), new String[] { "-descriptor", missing }));
	}
	
	@Test
	void startsNothingWithoutADeviceFolder() throws Exception {
		Properties props = deviceProperties();
		props.remove("kvem.device.file");
		// Three unusable device paths in turn: the key absent, a bare relative file name, and a
		// file that does not exist in the temporary folder; each returns 1.
		assertEquals(1, new SDKBundleEmulator().run(props, new String[0]));
		
		props.setProperty("kvem.device.file", "Prototype.properties");
		assertEquals(1, new SDKBundleEmulator().run(props, new String[0]));
		
		props.setProperty("kvem.device.file", tmp.resolve("Prototype.properties").toString());
		assertEquals(1, new SDKBundleEmulator().run(props, new String[0]));
		// None of the three failed attempts printed anything.
		assertEquals("", out.toString());
	}
}
