/*
 * Interface for sending the platform's XML telegrams, implemented by MC over a TCP connection.
 */
package com.melraro.channel;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * A channel that carries the platform's XML telegrams.
 */
public interface TSChannel {

	/**
	 * MCHelper writes this value as the Prio attribute of control requests.
	 */
	int getPriority();

	/**
	 * true when the channel goes to the platform, false when it goes straight to a device.
	 */
	boolean isPlatform();

	String getEPID();

	/**
	 * Sends the telegram; with wantAnswer, blocks until the matching answer comes back and returns
	 * it, otherwise returns null at once.
	 */
	Document request(Document telegram, boolean wantAnswer) throws IOException, InterruptedException;
}
