/*
 * Stand-in for OFBiz's org.ofbiz.base.util.Debug, which no package registry serves.
 * Only the members this project calls: info logging, printed to standard output.
 */
package org.ofbiz.base.util;

public class Debug {

	public static boolean infoOn() {
		// Always true here; OFBiz answers from its configured log level.
		return true;
	}

	public static void logInfo(String msg, String module) {
		System.out.println("[" + module + "] " + msg);
	}
}
