/*
 * Integer rectangle given by its top-left corner and size.
 */
package velnerel.core;

public final class Rect2 {

	public int left, top, width, height;

	public Rect2() {
	}

	public Rect2(Rect2 r) {
		left = r.left;
		top = r.top;
		width = r.width;
		height = r.height;
	}

	/**
	 * Both edges are inclusive, so a width of 10 accepts 11 x positions.
	 */
	public final boolean contains(int x, int y) {
		return (x >= left && x <= left + width && y >= top && y <= top + height);
	}
}
