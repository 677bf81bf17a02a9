/*
 * Stand-in for the Java wireless toolkit's part: loads a device file, names it
 * in kvem.device.file and runs the SDK bundle's emulator plug-in on it.
 * java -cp target/classes stubs/ToolkitHost.java <device file> <emulator arguments...>
 */
import com.nokia.phone.concept.sdk.bundle.SDKBundleEmulator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

public class ToolkitHost {
	
	public static void main(String[] args) throws Exception {
		File deviceFile = new File(args[0]);
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(deviceFile)) {
			props.load(in);
		}
		props.setProperty("kvem.device.file", deviceFile.getAbsolutePath());
		System.exit(new SDKBundleEmulator().run(props, Arrays.copyOfRange(args, 1, args.length)));
	}
	
}
