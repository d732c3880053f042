// Stand-in for the integration server's API (the server is the maker's and not to be had here): logs errors for the host.
package de.lanritro.integration.logging;

import org.slf4j.LoggerFactory;

public class LogHelper {
	public static void generalError(Throwable t) {
		LoggerFactory.getLogger(LogHelper.class).error(t.toString(), t);
	}
}
