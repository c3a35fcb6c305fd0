/*
 * A scrollable grid of selectable cells built on ButtonGrid, whose visible window is the clip
 * rectangle of its own ScrollBar. Key and touch input move a row-major selection index (row =
 * index / columns) and report presses and selection changes to mainView.handleInput. Key moves
 * instead call scrollToCursor, which shifts the grid and pushes the new offset into the scroll
 * bar. draw reads that offset back, moves every cell by the change in the grid's top or left edge,
 * and paints the cells, the cursor sprite and the scroll bar.
 */
package velnerel.core;

public final class Board extends ButtonGrid {
	ScrollBar scrollBar;
	public Rect2 area;
	Point touchPoint = new Point();
	int	delay;

	/**
	 * The scroll bar is placed just right of the grid, at left + width. In vertical mode (FLAG_ON)
	 * both of its size arguments after the length are the grid height; otherwise they are the grid
	 * width. At this point area refers to the same Rect2 object as the scroll bar's clip.
	 */
	public Board(int id, int left, int top, int width, int height, int columns, int rows, int orientation) {
		super();
		this.id = id;
		this.bounds.left = left;
		this.bounds.top = top;
		this.bounds.width = width;
		this.bounds.height = height;
		this.selected = true;
		this.disabled = false;
		this.delay = 0;
		this.touchPoint.posX = -1;
		this.touchPoint.posY = -1;
		if(orientation==Constants.FLAG_ON){
			this.scrollBar = new ScrollBar(this.bounds.left+this.bounds.width, this.bounds.top, this.bounds.height, this.bounds.height, this.bounds.height, orientation);	// scroll bar
		}else{
			this.scrollBar = new ScrollBar(this.bounds.left+this.bounds.width, this.bounds.top, this.bounds.height, this.bounds.width, this.bounds.width, orientation);	// scroll bar
		}
		this.area = this.scrollBar.clip;
		this.initGrid(columns, rows);
	}
	
	/**
	 * Brings the selected cell fully into the clip window by moving the whole grid. The index
	 * splits as row = selectedCell / columns and column = selectedCell % columns, so with 4
	 * columns cell 9 is row 2, column 1. If the cell's top is 20 px above the clip top, bounds.top
	 * grows by 20. If its bottom sticks 15 px below the clip bottom, bounds.top drops by 15. The
	 * distance of bounds.top from area.top becomes the scroll position, and layoutCells is called
	 * even when no shift was needed.
	 */
	private void scrollToCursor(){
		final int x = this.selectedCell/this.columns;
		final int y = this.selectedCell%this.columns;
		if(this.cells[x][y].bounds.top < this.scrollBar.clip.top){	// at top?
			this.bounds.top -= this.cells[x][y].bounds.top-this.scrollBar.clip.top;
			this.scrollBar.scrollTo(this.bounds.top-this.area.top);	// draw() places the list by the scroll bar
		}else if(this.cells[x][y].bounds.top+this.cells[x][y].bounds.height > this.scrollBar.clip.top+this.scrollBar.clip.height){	// at bottom?
			this.bounds.top -= this.cells[x][y].bounds.top+this.cells[x][y].bounds.height-(this.scrollBar.clip.top+this.scrollBar.clip.height);
			this.scrollBar.scrollTo(this.bounds.top-this.area.top);
		}
		this.layoutCells();	// recalculate
	}

	/**
	 * Acts only on action 1 of an enabled board. Keys 1 and 6 hand the current index to
	 * mainView.handleInput as event 1 and event 4 and return its result. Keys 2 to 5 move the
	 * selection with wraparound, set pendingEvent 2, scroll the cell into view and return 0
	 * without notifying mainView. Each move clears the old cell's flag before the index changes,
	 * and the flag is set on the new cell at the end.
	 */
	@Override
	public final int onKey(int action, int key) {
		int ret=0;
		if(!this.disabled){
			if(action==1){
				switch(key){
				case 1:
					this.lastAction = action;
					this.pendingEvent = 1;
					return this.mainView.handleInput(this.id, 1, this.selectedCell);
				case 2:
					this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = false;
					this.selectedCell--;
					// Stepping back from index 0 wraps to the last index, columns*rows-1.
					if(this.selectedCell<0){
						this.selectedCell = this.columns*this.rows-1;
					}
					this.pendingEvent = 2;
					this.scrollToCursor();
					this.delay = 10;
					break;
				case 3:
					this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = false;
					this.selectedCell++;
					if(this.selectedCell>this.columns*this.rows-1){
						this.selectedCell = 0;
					}
					this.pendingEvent = 2;
					this.scrollToCursor();
					this.delay = 10;
					break;
				case 4:
					this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = false;
					this.selectedCell -= this.columns;
					// Moving up from the top row lands in the same column of the bottom row: with
					// 3 columns and 4 rows, index 1 gives 1-3 = -2, then 12-2 = 10, which is row
					// 3, column 1.
					if(this.selectedCell<0){
						this.selectedCell = this.rows*this.columns + this.selectedCell;
					}
					this.pendingEvent = 2;
					this.scrollToCursor();
					this.delay = 10;
					break;
				case 5:
					this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = false;
					this.selectedCell += this.columns;
					// Moving down from the bottom row wraps to the top row in the same column:
					// with 3 columns and 4 rows, 10+3 = 13 becomes 13-12 = 1.
					if(this.selectedCell>=this.rows*this.columns){
						this.selectedCell -= this.rows*this.columns;
					}
					this.pendingEvent = 2;
					this.scrollToCursor();
					this.delay = 10;
					break;
				case 6:
					this.lastAction = action;
					this.pendingEvent = 4;
					return this.mainView.handleInput(this.id, 4, this.selectedCell);
				default:
					break;
				}
			}
			// This also runs for actions other than 1, so any key event on an enabled board
			// re-marks the current cell as selected.
			this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = true;
		}
		return ret;
	}

	/**
	 * The scroll bar sees every touch first, and cells are tested only when the point lies inside
	 * the clip window. Hit tests include both edges, so a point on a shared border goes to the
	 * first cell in row-major order. Actions 0 and 2 select the hit cell and report event 2.
	 * Action 1 on the already selected cell sets pressed and reports event 1; on another cell it
	 * selects that cell and reports event 2. Any other action returns 0.
	 */
	@Override
	public final int onTouch(int action, int x, int y) {
		int ret=0;
		if(!this.disabled){
			this.scrollBar.onTouch(action, x, y);
			if(this.scrollBar.clip.contains(x, y)){
				// over the list
				for(int i=0; i<this.rows; i++){
					for(int k=0; k<this.columns; k++){
						if(x >= this.cells[i][k].bounds.left && x <= this.cells[i][k].bounds.left+this.cells[i][k].bounds.width &&
								y >= this.cells[i][k].bounds.top && y <= this.cells[i][k].bounds.top+this.cells[i][k].bounds.height){
							this.selected = true;
							if(action == 0 || action == 2){
								this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = false;
								// Grid position back to a flat index: row i, column k gives
								// i*columns+k.
								this.selectedCell = i*this.columns+k;
								this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = true;
								this.lastAction = action;
								this.pendingEvent = 2;
								return this.mainView.handleInput(this.id, 2, this.selectedCell);
							}
							if(action == 1){
								if(this.selectedCell == i*this.columns+k){
									this.pressed = true;
									this.lastAction = action;
									this.pendingEvent = 1;
									return this.mainView.handleInput(this.id, 1, this.selectedCell);
								}else{
									this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = false;
									this.selectedCell = i*this.columns+k;
									this.cells[this.selectedCell/this.columns][this.selectedCell%this.columns].selected = true;
									this.lastAction = action;
									this.pendingEvent = 2;
									return this.mainView.handleInput(this.id, 2, this.selectedCell);
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Sets the scroll bar's bounds and then resizes it, using the height as its length;
	 * adjustLayout below does only the resize step.
	 */
	public final void resizeLayout(int left, int top, int width, int height){
		this.scrollBar.setBounds(left, top, width, height);
		this.scrollBar.resize(left, top, height);
	}

	/**
	 * Cells are painted with the clip set to the scroll window, so anything outside it is cut off.
	 * In vertical mode the grid's top is rebuilt from area.top plus the scroll offset, and every
	 * cell is shifted by the same change. For example, an old top of 100, area.top 50 and offset
	 * -30 give a new top of 20, so each cell moves up by 80. Horizontal mode does the same with
	 * left edges. The clip is reset before the scroll bar is drawn, so the bar is painted without
	 * the window clip.
	 */
	@Override
	public final void draw(GameCanvas canvas) {
		canvas.setClip(this.scrollBar.clip);
		if(this.scrollBar.orientation==Constants.FLAG_ON){
			// vertical
			final int t = this.bounds.top;
			this.bounds.top = this.area.top+this.scrollBar.getScrollOffset();
			final int ofs = t-this.bounds.top;
			for(int i=0; i<this.rows; i++){
				for(int k=0; k<this.columns; k++){
					this.cells[i][k].bounds.top -= ofs;
					this.cells[i][k].draw(canvas);
				}
			}
		}else{
			final int t = this.bounds.left;
			this.bounds.left = this.area.left+this.scrollBar.getScrollOffset();
			final int ofs = t-this.bounds.left;
			for(int i=0; i<this.rows; i++){
				for(int k=0; k<this.columns; k++){
					this.cells[i][k].bounds.left -= ofs;
					this.cells[i][k].draw(canvas);
				}
			}
		}
		// draw cursor
		if(this.selected){
			final Rect2 rect = this.getCell(this.selectedCell).bounds;
			if(this.cursor != null){
				// Half the width and height (>>1) put the cursor sprite at the cell centre; a null
				// cursor draws nothing.
				this.cursor.drawAt(canvas, rect.left+(rect.width>>1), rect.top+(rect.height>>1));
			}
		}
		canvas.resetClip();
		this.scrollBar.draw(canvas);
	}

	public final void adjustLayout(int left, int top, int length) {
		this.scrollBar.resize(left, top, length);
	}
	
	public final Rect2 getArea(){
		return this.scrollBar.clip;
	}

}
