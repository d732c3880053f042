// Stand-in for the integration server's API (the server is the maker's and not to be had here): the types of a configuration parameter.
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
	STRING, BOOLEAN
}
