/*
 * Mutable pair of integer coordinates with public fields.
 */
package velnerel.core;

public final class Point {

	public int posX, posY;

	public Point() {
	}
}
