/*
 * Response to the config route: one config string plus the inherited error fields.
 */
package fr.pelvozo.business;

public class ConfigResponse extends AbstractResponse {

	private String config;

	public ConfigResponse() {
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

}
