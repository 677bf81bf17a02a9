/*
 * Stand-in for the Java wireless toolkit's emulator interface, which no
 * registry serves: only the member the toolkit calls on the emulator it loads.
 */
package com.sun.kvem.environment;

import java.util.Properties;

public interface Emulator {
	
	int run(Properties props, String[] args);
	
}
