/*
 * Drives DeviceSelector.selectDevice against a temporary folder of device directories, working its
 * Swing window the way a user would. Each test starts the blocking call on a background thread,
 * waits for the DeviceSelectionUI frame to show, then changes its combo box and check box on the
 * event thread. It reads the call's result with a ten-second limit. The folder's sdk.properties
 * file carries the saved default device between calls, so the tests check what a later call
 * preselects or skips, and what the file holds afterwards.
 */
package com.nokia.phone.concept.sdk.bundle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceSelectorTest {
	
	/**
	 * A fresh empty folder for each test, passed to selectDevice as the devices folder.
	 */
	@TempDir
	Path root;
	
	@BeforeEach
	void makeDevices() throws Exception {
		// Three device folders made out of alphabetical order and in mixed case, plus a plain
		// file, so the expected list checks both the sort order and that the file is not offered.
		Files.createDirectory(root.resolve("gamma"));
		Files.createDirectory(root.resolve("Beta"));
		Files.createDirectory(root.resolve("alpha"));
		Files.createFile(root.resolve("readme.txt"));
	}
	
	/**
	 * selectDevice blocks until its window is closed, so it runs on its own thread and the
	 * FutureTask hands back the result. The thread is a daemon so a window left open cannot keep
	 * the JVM alive.
	 */
	private static FutureTask<String> select(Callable<String> call) {
		FutureTask<String> selection = new FutureTask<String>(call);
		Thread thread = new Thread(selection);
		thread.setDaemon(true);
		thread.start();
		return selection;
	}
	
	private static DeviceSelectionUI shownWindow() throws Exception {
		// Polls every 20 ms for up to ten seconds, because the window appears some time after the
		// call starts on the other thread.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof DeviceSelectionUI && frame.isShowing()) {
					return (DeviceSelectionUI) frame;
				}
			}
		}
		// fail always throws, and its generic return type just lets it end the method.
		return fail("the 'Select device' window did not show");
	}
	
	private static String[] listed(DeviceSelectionUI ui) {
		String[] items = new String[ui.cmbDevice.getItemCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (String) ui.cmbDevice.getItemAt(i);
		}
		return items;
	}
	
	private Properties sdkProperties() throws Exception {
		Properties props = new Properties();
		// Reads back the file selectDevice keeps in the devices folder, to see which default it
		// stored.
		try (FileInputStream in = new FileInputStream(root.resolve("sdk.properties").toFile())) {
			props.load(in);
		}
		return props;
	}
	
	@Test
	void remembersTheChosenDeviceAndShowsItAgainWhenForced() throws Exception {
		String dir = root.toString();
		FutureTask<String> selection = select(() -> DeviceSelector.selectDevice(dir, false, true));
		DeviceSelectionUI ui = shownWindow();
		assertNotNull(ui.getIconImage());
		// Swing components are read and clicked on the event thread, and invokeAndWait makes an
		// assertion failing there surface in the test.
		SwingUtilities.invokeAndWait(() -> {
			// Expected order ignores case, readme.txt is absent, and with no sdk.properties yet
			// the first entry is preselected.
			assertArrayEquals(new String[] { "alpha", "Beta", "gamma" }, listed(ui));
			assertEquals("alpha", ui.cmbDevice.getSelectedItem());
			assertTrue(ui.chkShowAllways.isSelected());
			ui.cmbDevice.setSelectedItem("gamma");
			ui.chkShowAllways.setSelected(false);
			ui.btnOK.doClick();
		});
		assertEquals("gamma", selection.get(10, TimeUnit.SECONDS));
		
		// No window is waited for here: after gamma was chosen with the show-always box cleared,
		// the string-array form given the same values as text returns gamma straight away.
		assertEquals("gamma", select(() -> DeviceSelector.selectDevice(new String[] { dir, "false", "true" }))
				.get(10, TimeUnit.SECONDS));
		
		// With true as the second argument the window shows again despite the cleared box,
		// preselecting the stored gamma, and Cancel yields null.
		selection = select(() -> DeviceSelector.selectDevice(dir, true, true));
		DeviceSelectionUI forced = shownWindow();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("gamma", forced.cmbDevice.getSelectedItem());
			forced.btnCancel.doClick();
		});
		assertNull(selection.get(10, TimeUnit.SECONDS));
	}
	
	@Test
	void closingTheWindowSelectsNothing() throws Exception {
		FutureTask<String> selection = select(() -> DeviceSelector.selectDevice(root.toString(), false, true));
		DeviceSelectionUI ui = shownWindow();
		// Sends the close request a title-bar click would send, after which the call returns null
		// and the window is disposed.
		SwingUtilities.invokeAndWait(() -> ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING)));
		assertNull(selection.get(10, TimeUnit.SECONDS));
		assertFalse(ui.isDisplayable());
	}
	
	@Test
	void keepsTheEarlierDefaultWhenNotToSaveIt() throws Exception {
		// A stored default of Beta, written in the colon form that Properties also accepts.
		try (FileWriter out = new FileWriter(root.resolve("sdk.properties").toFile())) {
			out.write("default.device: Beta\nautouse.default: false\n");
		}
		// With false as the third argument the chosen gamma is still returned, but sdk.properties
		// keeps naming Beta afterwards.
		FutureTask<String> selection = select(() -> DeviceSelector.selectDevice(root.toString(), false, false));
		DeviceSelectionUI ui = shownWindow();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Beta", ui.cmbDevice.getSelectedItem());
			ui.cmbDevice.setSelectedItem("gamma");
			ui.btnOK.doClick();
		});
		assertEquals("gamma", selection.get(10, TimeUnit.SECONDS));
		assertEquals("Beta", sdkProperties().getProperty("default.device"));
	}
}
