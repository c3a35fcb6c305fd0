/*
 * Holds the integer values used for a flag's off and on states.
 */
package velnerel.core;

public class Constants {
	public static int FLAG_OFF = 0;
	public static int FLAG_ON = 1;
}
