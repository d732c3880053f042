// Stand-in for the integration server's API (the server is the maker's and not to be had here): the interface an adapter implements.
package de.lanritro.integration.adapter.core;

public interface Adapter {
	void init(Status status, long actionId) throws AdapterException;
	Object getConfigurationBean();
	void cleanup() throws AdapterException;
}
