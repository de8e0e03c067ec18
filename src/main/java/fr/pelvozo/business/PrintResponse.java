/*
 * Adds no members to AbstractResponse; it gives print replies their own type.
 */
package fr.pelvozo.business;

public class PrintResponse extends AbstractResponse {

	public PrintResponse() {
	}

}
