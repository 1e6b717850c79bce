/*
 * Stand-in for the host program's KeywordUtil, with only the member that the plug-in calls. The
 * host itself can't be had here; this plain stand-in lets the plug-in compile and run, and is left
 * out of the plug-in jar.
 */
package com.kms.katalon.core.util

public class KeywordUtil {

	/** Messages marked as errors so far, in order, for the example and the tests to read. */
	static final List<String> errors = []

	/**
	 * Logs the message as an error and records it; does not throw, so the caller goes on.
	 * @param message what went wrong
	 */
	static void markError(String message) {
		errors << message
		System.err.println("ERROR: " + message)
	}
}
