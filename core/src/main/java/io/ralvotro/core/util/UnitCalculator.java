/*
 * Converts byte counts by truncating integer division by 1024; 3000000 bytes gives 2 MB.
 */
package io.ralvotro.core.util;

public class UnitCalculator {
	public static int byteToMegaByte(long bytes) {
		return (int)((bytes / 1024) / 1024);
	}

	public static int byteToKiloByte(long bytes) {
		return (int)(bytes / 1024);
	}
}
