/*
 * Adds no members to AbstractResponse; it gives assistance replies their own type.
 */
package fr.pelvozo.business;

public class AssistanceResponse extends AbstractResponse {

	public AssistanceResponse() {
	}

}
