// Stand-in for the integration server's API (the server is the maker's and not to be had here): the status of one action, set by the adapter and read by the host.
package de.lanritro.integration.adapter.core;

public class Status {
	public static final int OK = 1;
	public static final int ERROR = -1;

	private int status = OK;

	public void setOk() { status = OK; }
	public void setError() { status = ERROR; }
	public void setStatus(int status) { this.status = status; }
	public int getStatus() { return status; }

	@Override
	public String toString() {
		return status == OK ? "OK" : "error (" + status + ")";
	}
}
