/*
 * Reply to the ready check, carrying the machine's host name and the service version beside the
 * inherited error fields.
 */
package fr.pelvozo.business;

public class ReadyResponse extends AbstractResponse {

	private String hostName;
	private String version;

	public ReadyResponse() {
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
