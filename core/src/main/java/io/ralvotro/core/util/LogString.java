/*
 * Declares toLogString, which implementers use to return themselves as a String.
 */
package io.ralvotro.core.util;

public interface LogString {
	
	public String toLogString();
	
}
