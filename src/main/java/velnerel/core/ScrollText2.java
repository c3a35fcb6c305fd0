/*
 * A read-only text box that wraps its text to the box width minus 30 and draws one line per 30 px.
 * The lines are moved by a vertical ScrollBar whose content size is lineCount*30. Touches go to
 * the scroll bar and also drive a drag state here that updates scrollY and scrollSpeed, while draw
 * takes its offset from the scroll bar. Keys are ignored.
 */
package velnerel.core;

public final class ScrollText2 extends Widget {
	Point touchPoint = new Point();
	int scrollY;
	int lineCount;
	String[] lines;
	int	scrollSpeed;
	ScrollBar scrollBar;

	ScrollText2(int left, int top, int width, int height, String text) {
		this.bounds.left = left;
		this.bounds.top = top;
		this.bounds.width = width;
		this.bounds.height = height;
		this.scrollY = 0;
		this.scrollSpeed = 0;
		this.pendingEvent = -1;
		// Null text leaves lines null and lineCount 0, so draw paints no lines.
		if(text!=null){
			this.lines = GameCanvas.wrapText(text, width-30);
			this.lineCount = this.lines.length;
		}
		this.scrollBar = new ScrollBar(left+width, top, height, height, this.lineCount*30, Constants.FLAG_ON);
		this.scrollBar.setBounds(left, top, width-30, height);
	}

	public final void setText(String text) {
		this.lines = GameCanvas.wrapText(text, this.bounds.width-30);
		this.lineCount = this.lines.length;
		this.scrollBar.setContentSize(this.lineCount*30);
	}

	@Override
	public final int onKey(int action, int key) {
		return 0;
	}

	/**
	 * A drag starts only with action 0 inside the box, and action 1 ends it by resetting
	 * pendingEvent to -1. During action 2, scrollY is clamped to [0, (lineCount - visible
	 * lines)*30]: a height of 300 shows 10 lines, so 25 lines allow 450. The lower clamp runs
	 * second, so text shorter than the box pins scrollY at 0.
	 */
	@Override
	public final int onTouch(int action, int x, int y) {
		int ret=0;
		this.scrollBar.onTouch(action, x, y);
		if(action == 0){
			if(x>=this.bounds.left && x<this.bounds.left+this.bounds.width && y>=this.bounds.top && y<this.bounds.top+this.bounds.height){
				this.pendingEvent = 0;
				this.touchPoint.posX = x;
				this.touchPoint.posY = y;
			}
		}else{
			if(this.pendingEvent>=0){
				if(action == 2){
					this.scrollY += this.touchPoint.posY-y;
					if(this.scrollY>(this.lineCount-this.bounds.height/30)*30){
						this.scrollY=(this.lineCount-this.bounds.height/30)*30;
					}
					if(this.scrollY<0){
						this.scrollY=0;
					}
				}
				if(this.bounds.height/30<this.lineCount){
					this.scrollSpeed += 2;
					if(this.scrollSpeed>10){
						this.scrollSpeed=10;
					}
				}
				this.touchPoint.posX = x;
				this.touchPoint.posY = y;
				this.pendingEvent = action;
				if(this.pendingEvent == 1){
					this.pendingEvent = -1;
				}
				ret = 2;
			}
		}
		return ret;
	}

	@Override
	public final void draw(GameCanvas canvas) {
		GameCanvas.setColor(-1);
		canvas.setClip(this.bounds);
		for(int i=0; i<this.lineCount; i++){
			canvas.drawString(this.lines[i], this.bounds.left, this.bounds.top+i*30+this.scrollBar.getScrollOffset());
		}
		canvas.resetClip();
		this.scrollBar.draw(canvas);
	}
}
