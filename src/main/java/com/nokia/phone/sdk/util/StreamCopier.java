/*
 * Copies one input stream into one output stream in 2048-byte chunks until end of stream or an
 * error, without closing either stream.
 */
package com.nokia.phone.sdk.util;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier implements Runnable {
	
	private final int BUFFER_SIZE = 2048;
	
	private final InputStream input;
	private final OutputStream output;
	
	private byte[] buffer = new byte[BUFFER_SIZE];
	
	public StreamCopier(InputStream in, OutputStream out) {
		input = in;
		output = out;
	}

	@Override
	public synchronized void run() {
		
		try {
			// Loops until read returns -1 at end of stream.
			for (int bytesRead; (bytesRead = input.read(buffer, 0, BUFFER_SIZE)) > -1; ) {
				output.write(buffer, 0, bytesRead);
				// Flushing each chunk passes data on as soon as it is read.
				output.flush();
			}
		} catch (Exception e) {
			// copying simply stops when either stream fails
		}		
	}
	
}
