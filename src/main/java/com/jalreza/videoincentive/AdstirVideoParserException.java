/*
 * Checked exception the parser throws when the ad JSON breaks a content rule.
 */
package com.jalreza.videoincentive;

class AdstirVideoParserException extends Exception {
	private static final long serialVersionUID = 3305272183853450777L;

	public AdstirVideoParserException() {
	}
}
