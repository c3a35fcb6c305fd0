/*
 * Lays out a grid of ImageButtons inside the widget bounds and keeps one selected cell, stored as
 * the flat index row*columns+col. Touches are hit-tested against each cell's bounds. A touch on a
 * cell moves the selection and reports code 2 through mainView.handleInput, a release on the
 * already selected cell reports code 1, and a release outside the grid reports code 4; each code
 * is also stored in pendingEvent. initGrid only places cells at evenly spaced points, so callers
 * set cell images and then call layoutCells to spread the cells by their real sizes.
 */
package velnerel.core;

public class ButtonGrid extends Widget {

	/**
	 * Indexed [row][col]; a flat index n maps to cells[n / columns][n % columns], so with 2
	 * columns index 3 is row 1, column 1.
	 */
	ImageButton[][] cells;
	int columns;
	int rows;
	public int selectedCell;
	BoxFrame panel;
	public Sprite cursor;
	/**
	 * Stays -1 until a type-0 touch lands in the grid, and while it is -1 other touch types inside
	 * the grid are ignored; any non-release event outside the grid sets it back to -1.
	 */
	int lastAction;
	boolean pressed;

	ButtonGrid() {
	}

	public ButtonGrid(int id, int x, int y, int width, int height, int columns, int rows) {
		this.id = id;
		bounds.left = x;
		bounds.top = y;
		bounds.width = width;
		bounds.height = height;
		selected = true;
		disabled = false;
		lastAction = -1;

		initGrid(columns, rows);
	}

	public final int count() {
		return columns*rows;
	}

	@Override
	public int onKey(int eventType, int keyCode) {
		// Keys are never used by the button grid
		return 0;
	}

	@Override
	public int onTouch(int eventType, int x, int y) {
		// Both edges are inclusive, as in the cell test below, so a point on the right or bottom
		// border still counts as inside.
		if (x >= bounds.left && x <= bounds.left+bounds.width &&
			y >= bounds.top && y <= bounds.top+bounds.height) {
			// Touch event within the widget area
			if (!disabled && (eventType == 0 || lastAction != -1)) {
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < columns; col++) {
						if (x >= cells[row][col].bounds.left && x <= cells[row][col].bounds.left +
								cells[row][col].bounds.width && y >= cells[row][col].bounds.top &&
								y <= cells[row][col].bounds.top + cells[row][col].bounds.height) {
							// ImageButton hit

							selected = true;

							if (eventType == 0 || eventType == 2) {
								// Move the selection to the touched cell
								cells[selectedCell / columns][selectedCell % columns].selected = false;
								// The old cell is unmarked before the index changes, so only the
								// new cell stays marked selected.
								selectedCell = row*columns + col;
								cells[selectedCell / columns][selectedCell % columns].selected = true;

								lastAction = eventType;
								pendingEvent = 2;
								return mainView.handleInput(this.id, 2, selectedCell);
							}
							else if (eventType == 1) {
								// Code 1 fires only when a release ends on the cell that is
								// already selected; a release over another cell just moves the
								// selection there.
								if (selectedCell == columns*row + col) {
									// Released on the already selected cell, fire input
									pressed = true;

									lastAction = eventType;
									pendingEvent = 1;
									return mainView.handleInput(this.id, 1,
											selectedCell);
								}

								cells[selectedCell / columns][selectedCell % columns].selected = false;
								selectedCell = row*columns + col;
								cells[selectedCell / columns][selectedCell % columns].selected = true;

								lastAction = eventType;
								pendingEvent = 2;
								return mainView.handleInput(this.id, 2,
										selectedCell);
							}
						}
					}
				}
				// Reached when the point is inside the grid but on no cell; the previous
				// pendingEvent is returned unchanged.
				return pendingEvent;
			}
		}
		else if (eventType == 1) {
			// Touch up, not in the widget area, fire click event
			pendingEvent = 4;
			return mainView.handleInput(this.id, 4, 0);
		}
		else {
			// Other touch, not in the widget area
			lastAction = -1;
		}

		return 0;
	}

	public final ImageButton getCell(int cellId) {
		if (cellId >= rows*columns || cellId < 0)
			return null;

		return cells[cellId/columns][cellId%columns];
	}

	@Override
	public void draw(GameCanvas canvas) {
		if (panel != null) {
			panel.draw(canvas);
		}

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				cells[row][col].draw(canvas);
			}
		}

		// Draw cursor
		final Rect2 selectedBounds = getCell(selectedCell).bounds;
		if (selected && cursor != null)
			cursor.drawAt(canvas,
					selectedBounds.left+(selectedBounds.width>>1),
					selectedBounds.top+(selectedBounds.height>>1));
	}

	public final void layoutCells() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (cells[row][col] == null) {
					continue;
				}

				// With one column the cells are centered; otherwise columns run linearly from the
				// left edge to flush with the right edge, e.g. left 100, width 300, cell width 60
				// and 3 columns give 100, 220 and 340.
				if (columns <= 1) {
					// Align center
					cells[row][col].bounds.left =
							bounds.left+bounds.width/2-cells[row][col].bounds.width/2;
				}
				else {
					cells[row][col].bounds.left =
							bounds.left+
							(bounds.width-cells[row][col].bounds.width)*col/(columns-1);
				}

				if (rows <= 1) {
					// Align center
					cells[row][col].bounds.top =
							bounds.top+bounds.height/2-cells[row][col].bounds.height/2;
				}
				else {
					cells[row][col].bounds.top =
							bounds.top+
							(bounds.height-cells[row][col].bounds.height)*row/
								(rows-1);
				}

			}
		}
	}

	final void initGrid(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
		selectedCell = 0;

		// Starting points split the bounds into columns+1 and rows+1 equal gaps, e.g. width 300
		// with 2 columns puts cells 100 and 200 px from the left.
		cells = new ImageButton[rows][];
		for (int row = 0; row < rows; row++) {
			cells[row] = new ImageButton[columns];
			for (int col = 0; col < columns; col++) {
				cells[row][col] = new ImageButton(
						bounds.left+bounds.width*(col+1)/(columns+1),
						bounds.top+bounds.height*(row+1)/(rows+1),
						null, null, 0x00, 0x00);
			}
		}

		if (cells[0][0] != null)
			cells[0][0].selected = true;
	}

}
