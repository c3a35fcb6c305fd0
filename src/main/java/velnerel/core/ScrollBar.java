/*
 * Maps a thumb offset, in pixels along the track, to a content scroll offset. The thumb can be
 * dragged directly inside bounds, a 55-px strip shifted 21 px from the given position, or
 * indirectly by dragging inside clip, the viewport set by setBounds; there the finger motion
 * becomes dragStep, which draw keeps adding to the offset after the drag ends. Offsets are clamped
 * to 0 through track length minus thumb length. The FLAG_ON orientation works along y and height,
 * the other along x and width.
 */
package velnerel.core;

public final class ScrollBar extends Widget {

	int pressStart;
	int dragStart;
	int dragStep;
	int contentSize;
	int viewSize;
	int thumbLength;
	public int orientation;
	float offset;
	boolean dragging;
	Rect2 clip;

	public ScrollBar(int x, int y, int height, int viewSize, int contentSize, int orientation) {
		pressStart = -1;
		dragStart = 0;
		dragStep = 0;
		dragging = false;

		this.orientation = orientation;
		bounds.left = x;
		bounds.top = y;
		if (orientation == Constants.FLAG_ON) {
			bounds.left -= 21;
			bounds.width = 55;
			bounds.height = height;
		}
		else {
			bounds.top -= 21;
			bounds.width = height;
			bounds.height = 55;
		}
		clip = new Rect2(bounds);

		this.contentSize = contentSize;
		this.viewSize = viewSize;
		// Raising contentSize to at least viewSize keeps the thumb no longer than the track.
		if (this.contentSize < this.viewSize) {
			this.contentSize = this.viewSize;
		}
		// For example, height 300, viewSize 300 and contentSize 900 give a 100-px thumb and
		// offsets from 0 to 200.
		thumbLength = this.viewSize*height/this.contentSize;

		offset = 0;
		dragStep = 0;
	}

	@Override
	public final int onKey(int eventType, int keyCode) {
		// No key events
		return -1;
	}

	@Override
	public final int onTouch(int eventType, int x, int y) {
		if (eventType == 2) {
			// Pointer dragged
			dragging = false;
			dragStep = 0;
			if (bounds.contains(x, y)) {
				// Pressed on the scroll bar
				if (orientation == Constants.FLAG_ON) {
					if (pressStart >= 0) {
						// On the bar the thumb follows the finger's own pixel delta.
						offset += y - pressStart;
						if (offset < 0) {
							offset = 0;
						}
						else if (offset >= bounds.height - thumbLength) {
							offset = bounds.height - thumbLength;
						}
					}
					pressStart = y;
				}
				else {
					if (pressStart >= 0) {
						offset += x - pressStart;
						if (offset < 0) {
							offset = 0;
						}
						else if (offset >= bounds.width - thumbLength) {
							offset = bounds.width - thumbLength;
						}
					}
					pressStart = x;
				}
				return 2;
			}
			else if (clip.contains(x, y)) {
				if (orientation == Constants.FLAG_ON) {
					if (pressStart >= 0) {
						// In the viewport the delta is reversed and scaled: moving the finger up
						// 30 px with viewSize 300, thumb 100 and contentSize 900 gives 30*200/900
						// = 6 px of thumb travel, truncated to an integer.
						dragStep = (pressStart - y)*
							(this.viewSize - this.thumbLength)/contentSize;
						offset += dragStep;
						if (offset < 0) {
							offset = 0;
						}
						else if (offset >= bounds.height - thumbLength) {
							offset = bounds.height - thumbLength;
						}
					}
					pressStart = y;
				}
				else {
					if (pressStart >= 0) {
						dragStep += (pressStart - x)*
								(this.viewSize - this.thumbLength)/contentSize;
						offset += dragStep;
						if (offset < 0) {
							offset = 0;
						}
						else if (offset >= bounds.width - thumbLength) {
							offset = bounds.width - thumbLength;
						}
					}
					pressStart = x;
				}
				dragging = true;
				return 2;
			}
		}
		else if (eventType == 1) {
			// Pointer released
			dragging = false;
			// pressStart holds the last pointer coordinate during a drag; a release returns 1 and
			// clears it, so the next drag starts with no delta.
			if (pressStart > 0) {
				pressStart = -1;
				return 1;
			}
		}
		return 0;
	}

	public final void reset() {
		dragStep = 0;
		offset = ((viewSize - thumbLength)*0)/this.contentSize;
	}

	public final void setContentSize(int contentSize) {
		this.contentSize = contentSize;
		if (this.contentSize < viewSize) {
			this.contentSize = viewSize;
		}
		offset = 0;
		dragStep = 0;

		if (orientation == Constants.FLAG_ON) {
			thumbLength = bounds.height*viewSize/this.contentSize;
		}
		else {
			thumbLength = bounds.width*viewSize/this.contentSize;
		}
	}

	public final void setBounds(int x, int y, int width, int height) {
		clip.left = x;
		clip.top = y;
		if (orientation == Constants.FLAG_ON) {
			clip.width = width;
			// The viewport length along the scrolling axis becomes viewSize, which then drives
			// thumb sizing and scroll scaling.
			viewSize = clip.height = height;
		}
		else {
			viewSize = clip.width = width;
			clip.height = height;
		}
	}

	@Override
	public final void draw(GameCanvas canvas) {
		GameCanvas.setColor(0x80836932);

		if (orientation == Constants.FLAG_ON) {
			canvas.drawRoundedBox(bounds.left+21, bounds.top+(int) offset,
					13, thumbLength);
			// While no drag is in progress the last dragStep is added each frame, so the thumb
			// keeps moving until it reaches an end of the track.
			if (!dragging) {
				offset += dragStep;
			}
			if (offset < 0) {
				offset = 0;
			}
			else if (offset >= bounds.height - thumbLength) {
				offset = bounds.height - thumbLength;
			}
		}
		else {
			canvas.drawRoundedBox(bounds.left+(int) offset, bounds.top+21,
					thumbLength, 13);
			if (!dragging) {
				offset += dragStep;
			}
			if (offset < 0) {
				offset = 0;
			}
			else if (offset >= bounds.width - thumbLength) {
				offset = bounds.width - thumbLength;
			}
		}
	}

	public final int getScrollOffset() {
		// Offset 0 maps to 0 and a full track maps to -(contentSize-viewSize); with the figures
		// above, offset 100 gives -100*600/200 = -300.
		if (orientation == Constants.FLAG_ON) {
			// Vertical bar
			return (int) (-offset*(contentSize-viewSize)/(bounds.height - thumbLength));
		}
		else {
			// Horizontal bar
			return (int) (-offset*(contentSize-viewSize)/(bounds.width - thumbLength));
		}
	}

	// moves the thumb of a vertical bar so that getScrollOffset() gives this offset
	public final void scrollTo(int scrollOffset) {
		// With the same figures, scrollTo(-300) gives an offset of 300*200/600 = 100.
		offset = -scrollOffset*(float) (bounds.height - thumbLength)/(contentSize - viewSize);
	}

	public final void resize(int x, int y, int height) {
		bounds.left = x;
		bounds.top = y;
		if (orientation == Constants.FLAG_ON) {
			bounds.left -= 21;
			bounds.width = 55;
			bounds.height = height;
		}
		else {
			bounds.top -= 21;
			bounds.width = height;
			bounds.height = 55;
		}
		thumbLength = viewSize*height/contentSize;
		offset = 0;
	}

}
