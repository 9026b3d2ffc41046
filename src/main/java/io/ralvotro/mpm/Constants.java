/*
 * Declares an empty class in this package that holds no members.
 */
package io.ralvotro.mpm;

public class Constants {
}
