/*
 * Starts an external emulator program as a child process and returns its exit code. run takes the
 * emulator home from the directory holding the kvem.device.file property and gathers trace flags
 * into one -Xverbose option through parseXverbose. It then reads the command-line options through
 * initHelper and assembles the command in a fixed order: binary, verbose option, classpath, debug
 * options, descriptor. The process runs in the binary's directory while two daemon threads copy
 * its output and error streams to this JVM's. Configuration errors and launch failures return 1.
 */
package com.nokia.phone.concept.sdk.bundle;

import com.nokia.phone.sdk.util.StreamCopier;
import com.nokia.phone.sdk.util.StringVector;
import com.sun.kvem.environment.Emulator;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SDKBundleEmulator implements Emulator {
	
	/**
	 * Set by run from the device file's parent directory; getEmulatorBinary builds the path from
	 * it, so it must be set first.
	 */
	String emulatorHome		= null;
	String jadFileName		= null;
	String classpath		= null;
	boolean Xdebug			= false;
	String port				= null;
	StringBuffer Xverbose	= null;
	
	/**
	 * Scans args for -classpath, -descriptor and -port, each taking the following element as its
	 * value, and for -debugger as a bare flag; other arguments are skipped. Any exception returns
	 * 1 and keeps the fields set so far; otherwise 0.
	 */
	public int initHelper(Properties props, String[] args) {
		
		try {
			for (int i=0; i<args.length; i++) {
				if (args[i].equals("-classpath")) {
					i++;
					classpath = args[i];
				}
				else if (args[i].equals("-descriptor")) {
					i++;
					jadFileName = args[i];
				}
				else if (args[i].equals("-debugger")) {
					Xdebug = true;
				}
				else if (args[i].equals("-port")) {
					i++;
					port = args[i];
				}
			}
	
			return 0;	
		}
		catch(Exception e) {
			return 1;	
		}
	}

    public int run(Properties props, String[] args) {
		
		String propertiesFile = props.getProperty("kvem.device.file");
		if (propertiesFile == null || propertiesFile.equals("")) {
			System.err.println("Emulator: kvem.device.file is not set in property file.");
			return 1;
		}
		
		try {
			File f = new File(propertiesFile);
			String parentDir = f.getParent();
			if (parentDir == null || parentDir.equals("")) {
				System.err.println("Emulator: kvem.device.file is not properly set.");
				return 1;
			}
			
			emulatorHome = parentDir;
		}
		catch (Exception e) {
			System.err.println("Emulator: kvem.device.file is not properly set.");
			return 1;
		}	
   	   	   		
		// Must run before the command is built, since it fills Xverbose.
		parseXverbose(props);
				
		// Fills classpath, jadFileName, Xdebug and port, which the command below reads.
		initHelper(props, args);

		StringVector commandVector = new StringVector();
		
		commandVector.add(getEmulatorBinary());
		
		if (Xverbose != null) {
			commandVector.add(Xverbose.toString());
		}
		if (classpath != null) {
			commandVector.add("-classpath");
			commandVector.add(classpath);
		}
		// Debug mode adds two options; the second carries the socket port taken from -port.
		if (Xdebug) {
			commandVector.add("-Xdebug");
			commandVector.add(getRunJDWP());
		}
		if(jadFileName != null) {
			commandVector.add("-Xdescriptor:" + jadFileName); 
		}
				
		// The working directory is emulatorHome/bin, the directory holding the binary.
		File wd = (new File(getEmulatorBinary())).getParentFile();
		if(wd == null){
			System.err.println("Emulator: Failed to determine emulator working directory.");
			return 1;
		}
		
		Process proc;
		try {
			proc = Runtime.getRuntime().exec(
				commandVector.toStringArray(), null, wd
			);
	
			// Both streams are drained on their own threads; daemon status keeps those threads
			// from holding the JVM open.
			Runnable stdout = new StreamCopier(proc.getInputStream(),  System.out); 
			Runnable stderr = new StreamCopier(proc.getErrorStream(), System.err);
	
			Thread stdoutReader = new Thread(stdout);
			Thread stderrReader = new Thread(stderr);
	
			stdoutReader.setDaemon(true);
			stderrReader.setDaemon(true);
	
			stdoutReader.start();
			stderrReader.start();
	
			// An interrupt does not end the wait: the loop retries until waitFor returns the
			// process's exit code.
			while (true) {
				try {
					return proc.waitFor();
				}
				catch (InterruptedException ie) { // just ignore
				}
			}
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		
		return 1;
	}

	/**
	 * Each property whose value is exactly "true" adds its option name, in this fixed order.
	 */
	private void parseXverbose(Properties props) {
		
		if (props.getProperty("kvem.trace.calls").equals("true")) {
			getXverboseBuffer().append("methods");
		}
		if (props.getProperty("kvem.trace.networking").equals("true")) {
			getXverboseBuffer().append("networking");
		}
		if (props.getProperty("kvem.trace.gc.verbose").equals("true")) {
			getXverboseBuffer().append("gcverbose");
		}
		if (props.getProperty("kvem.trace.exceptions").equals("true")) {
			getXverboseBuffer().append("exceptions");
		}
		if (props.getProperty("kvem.trace.stackchunks").equals("true")) {
			getXverboseBuffer().append("stackchunks");
		}		
		if (props.getProperty("kvem.trace.frames").equals("true")) {
			getXverboseBuffer().append("frames"); 
		}
		if (props.getProperty("kvem.trace.class.verbose").equals("true")) {
			getXverboseBuffer().append("classverbose");
		}
		if (props.getProperty("kvem.trace.events").equals("true")) {
			getXverboseBuffer().append("events");
		}
		if (props.getProperty("kvem.trace.allocation").equals("true")) {
			getXverboseBuffer().append("allocation");
		}		
		if (props.getProperty("kvem.trace.stackmaps").equals("true")) {
			getXverboseBuffer().append("stackmaps");
		}
		if (props.getProperty("kvem.trace.class").equals("true")) {
			getXverboseBuffer().append("class");
		}
		if (props.getProperty("kvem.trace.all").equals("true")) {
			getXverboseBuffer().append("all");
		}
		if (props.getProperty("kvem.trace.verifier").equals("true")) {
			getXverboseBuffer().append("verifier");
		}
		if (props.getProperty("kvem.trace.monitors").equals("true")) {
			getXverboseBuffer().append("monitors");
		}
		if (props.getProperty("kvem.trace.gc").equals("true")) {
			getXverboseBuffer().append("gc");
		}
		if (props.getProperty("kvem.trace.calls.verbose").equals("true")) {
			getXverboseBuffer().append("methodsverbose");
		}		
		if (props.getProperty("kvem.trace.threading").equals("true")) {
			getXverboseBuffer().append("threading");
		}
		if (props.getProperty("kvem.trace.bytecodes").equals("true")) {
			getXverboseBuffer().append("bytecodes");
		}
		
	}

	/**
	 * The first call creates the buffer with the "-Xverbose:" prefix, and each later call appends
	 * a comma first; so kvem.trace.calls and kvem.trace.gc set to true give
	 * "-Xverbose:methods,gc".
	 */
	private StringBuffer getXverboseBuffer() {
		
		if (Xverbose == null) {
			Xverbose = new StringBuffer("-Xverbose:");
		}
		else {
			Xverbose.append(",");
		}
		
		return Xverbose;
	}
	
	/**
	 * Example: an emulatorHome of 'home' gives home/bin/emulator.exe, joined with the platform's
	 * separator.
	 */
	private String getEmulatorBinary() {
		return emulatorHome + File.separator + "bin" + File.separator + "emulator.exe";
	}
	
	private String getRunJDWP() {
		return "-Xrunjdwp:transport=dt_socket,address=" + port;
	}
}
