package fr.pelvozo.business;

/**
 * Base de toutes les réponses, sérialisées en JSON par Jackson.
 * errCode vaut 0 quand tout s'est bien passé.
 */
public abstract class AbstractResponse {

	private int errCode;
	private String errLib;

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrLib() {
		return errLib;
	}

	public void setErrLib(String errLib) {
		this.errLib = errLib;
	}

}
