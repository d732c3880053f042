// Stand-in for the integration server's API (the server is the maker's and not to be had here): what the host does when a licence is missing.
package de.lanritro.integration.server.license;

public enum Reaction {
	Log
}
