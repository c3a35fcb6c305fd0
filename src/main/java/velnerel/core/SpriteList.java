/*
 * An ordered list of widgets backed by a Vector, with lookup and removal by id.
 */
package velnerel.core;

import java.util.Vector;

public final class SpriteList {
	Vector<Widget> items = new Vector<>();

	public final int size() {
		return this.items.size();
	}

	public final void removeById(int id) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).id == id) {
				this.items.removeElementAt(i);
				// Steps back after a removal so the element that slid into slot i is checked too;
				// every widget with the id is removed.
				i--;
			}
		}
	}

	public final void add(Widget widget) {
		this.items.add(widget);
	}

	public final Widget get(int index) {
		return this.items.get(index);
	}

	public final void clear() {
		this.items.removeAllElements();
	}

	public final void remove(Widget widget) {
		this.items.removeElement(widget);
	}

	/**
	 * Returns the first widget with the id, or null.
	 */
	public final Widget findById(int id) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).id == id) {
				return this.items.get(i);
			}
		}
		return null;
	}
}
