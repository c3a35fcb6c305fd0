/*
 * Drives the world-map screen in two modes. Normally it shows a scrollable strip of stage nodes
 * read from the "world" data file, drawing each node by its state in mainView.cellStates (below
 * zero locked, zero open and unplayed, above zero a star count) and opening a stage on tap. With
 * dragMode on, it shows instead a puzzle of 64 tiles of 100 px on an 8×8 grid: a dragged tile
 * carries the tiles already joined to it, and on release it snaps to its home cell or to a
 * neighbour. onTouch only records input (taps, panel choice, dragDelta, selectedTile), and onDraw
 * applies the accumulated drag, scrolls, clamps and renders each frame. The constructor also
 * grants skills from the saved star totals.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.BoxFrame;
import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.Point;
import velnerel.core.SoundPlayer;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

public final class WorldMapScreen extends GameObject {

	/**
	 * 0 for no panel, 1 for the bottom-left panel (adds skillManager to the scene stack on
	 * release), 2 for the bottom-right panel (changes to scene 6 on release); a press while it is
	 * non-zero only resets it to 0.
	 */
	int panelMode;

	Bitmap[] stageIcons = new Bitmap[6];

	// 10개의 아이콘 이미지들
	Bitmap[] worldMarks = new Bitmap[10];
	/**
	 * Indices 0 to 3 are the world-map corner panels, score frame and top-left image; 6 to 9 are
	 * the top, bottom, left and right scroll arrows drawn in drag mode.
	 */
	Bitmap[] uiIcons = new Bitmap[10];
	/**
	 * Holds the draw order of the 64 puzzle tiles as tile indices, drawn from slot 0 upwards, so
	 * the last slot is on top and is hit-tested first.
	 */
	int[] zOrder = new int[64];

	/**
	 * While set, it takes every touch and is drawn above the map; a touch result of 4 drops it and
	 * 1 changes to scene 1.
	 */
	StatusBar subScreen;

	/**
	 * Slide-in amounts for the two corner panels, kept in 0..60 by onDraw.
	 */
	int[] panelTimers = new int[2];

	/**
	 * Touch movement summed by onTouch since the last frame; onDraw applies it to a tile, the
	 * puzzle view or the world map and then zeroes it.
	 */
	int[] dragDelta = new int[2];

	/**
	 * mapOffset pans the tile puzzle, menuOffset pans the world map, and touchPos is the last
	 * touch point from which drag deltas are measured.
	 */
	Point mapOffset = new Point(), menuOffset = new Point(),
			touchPos = new Point();

	/**
	 * One entry per data-file record, giving the node's top-left position on the world map.
	 */
	Point[] nodePositions;

	Sprite effect = null;

	/**
	 * merged becomes true once all 64 tiles are joined at home; from then on a drag pans the
	 * puzzle view instead of moving tiles.
	 */
	boolean dragMode = false, busy, merged;

	Bitmap starBadge;

	/**
	 * One row per scene index, one value per node: an index into stageIcons, where 5 marks a node
	 * that pushes scene 50 on tap.
	 */
	int[][] nodeData;
	/**
	 * selectedDir is the held edge arrow (1 left, 2 right, 3 top, 4 bottom) or -1; selectedTile is
	 * the tile being dragged or -1.
	 */
	int selectedDir, selectedTile;

	/**
	 * Frame drawn behind the tiles, placed 66 px up-left of mapOffset each frame.
	 */
	BoxFrame viewport;

	/**
	 * Non-null while a stage script runs; it blocks map input and is cleared when advance()
	 * reports completion.
	 */
	SceneRunner sceneRunner;

	/**
	 * mainView must already hold cellStates with rows 0 and 1 of at least 65 entries and a row 2,
	 * since nodes 64 and row 2 are read below.
	 */
	WorldMapScreen() {

		dragMode = false;

		for (var i = 0; i < 10; i++)
			worldMarks[i] = GameCanvas.loadBitmap("img/map/wm" + i + ".png");
		// zOrder 0 ~ 63

		mainView.gameState.clearSlots();

		// A node with stars makes a token visible, the token index being
		// Battle.readUnsignedShort(i) masked to its low 8 bits; each tile then gets its image and
		// starts in identity draw order.
		for (var i = 0; i < 64; i++) {

			var stars = mainView.cellStates[0][i];
			if (stars > 0)
				mainView.tokens[Battle.readUnsignedShort(i) & 255].visible = true;

			// 맵 이미지 가져옴
			mainView.tokens[i].image = GameCanvas.loadBitmap("img/map/" + i
					+ ".png");
			zOrder[i] = i;
		}

		for (var i = 0; i < 6; i++)
			stageIcons[i] = GameCanvas.loadBitmap("img/map/s" + i + ".png");
		var dataFile = new DataFile("world");

		nodePositions = new Point[dataFile.count];
		nodeData = new int[3][];
		for (var i = 0; i < 3; i++)
			nodeData[i] = new int[dataFile.count];
		// Each record holds three bytes, one icon type per scene row, then the node's x and y as
		// shorts; the reads must stay in this order to match the record layout.
		for (var i = 0; i < dataFile.count; i++) {
			dataFile.loadRecord(i);
			nodePositions[i] = new Point();
			nodeData[0][i] = dataFile.readByte();
			nodeData[1][i] = dataFile.readByte();
			nodeData[2][i] = dataFile.readByte();

			// x pos y pos
			nodePositions[i].posX = dataFile.readShort();
			nodePositions[i].posY = dataFile.readShort();
		}
		for (var n = 0; n < 10; n++)
			uiIcons[n] = GameCanvas.loadBitmap("img/ui/w" + n + ".png");
		MainView.doNothing();

		starBadge = GameCanvas.loadBitmap("img/stara0.png");

		for (var i = 0; i < 2; i++)
			panelTimers[i] = 0;

		busy = false;
		MainView.doNothing();

		mapOffset.posX = 0;
		mapOffset.posY = 0;
		selectedDir = -1;
		selectedTile = -1;
		mainView.selectedIndex = -1;

		merged = false;
		viewport = new BoxFrame(1, 0, 0, 932, 932);

		MainView.doNothing();
		// Places the puzzle view so tile zOrder[0] (tile 0 at this point) has its 100 px square
		// centred on screen.
		mapOffset.posX = 0 - mainView.tokens[zOrder[0]].offsetX + MainView.halfWidth
				- 50;
		mapOffset.posY = 0 - mainView.tokens[zOrder[0]].offsetY + MainView.halfHeight
				- 50;

		mainView.setOverlay(false);
		// A non-negative stageNo starts its scene script, and a script whose reader count is
		// negative is dropped; the overlay is turned on only when no script runs, and onDraw turns
		// it on when the script ends.
		if (mainView.stageNo >= 0) {

			sceneRunner = new SceneRunner(mainView, mainView.stageNo);

			if (sceneRunner.scriptReader.count < 0) {
				sceneRunner = null;
				mainView.setOverlay(true);
			}
		} else {
			mainView.setOverlay(true);
			sceneRunner = null;
		}
		MainView.doNothing();
		// Sums the stars across row 0, skipping negative (locked) values so they do not lower the
		// total. Example: states 3, 2, -1, 0 give 5, enough for skill 1 but not skill 2.
		var winCountBypass = 0;

		for (var i = 0; i < mainView.cellStates[0].length; i++) {
			if (mainView.cellStates[0][i] > 0)
				winCountBypass += mainView.cellStates[0][i];
		}
		MainView.doNothing();

		// 해금시키는거 3칸 10칸 . .
		if (winCountBypass >= 3)
			mainView.skillManager.activateSkill(1);
		if (winCountBypass >= 10)
			mainView.skillManager.activateSkill(2);
		if (winCountBypass >= 25)
			mainView.skillManager.activateSkill(3);
		if (winCountBypass >= 60)
			mainView.skillManager.activateSkill(4);
		if (winCountBypass >= 100)
			mainView.skillManager.activateSkill(5);
		if (winCountBypass >= 195)
			mainView.skillManager.activateSkill(6);

		// Single-node rewards, granted as soon as the node has any stars.
		if (mainView.cellStates[0][62] > 0)
			mainView.skillManager.activateSkill(10);
		if (mainView.cellStates[0][54] > 0)
			mainView.skillManager.activateSkill(11);
		if (mainView.cellStates[0][59] > 0)
			mainView.skillManager.activateSkill(19);
		if (mainView.cellStates[0][51] > 0)
			mainView.skillManager.activateSkill(20);

		// Four groups of four nodes: each group grants one skill when every node in it has stars
		// and another when its nodes hold 12 or more stars in total. Example: states 3, 3, 3, 2
		// count as cleared but total 11, so only the first skill is granted.
		var lineNodes = new int[] { 3, 22, 43, 62 };

		boolean allCleared = true;
		int lineStars = 0;

		for (int counter = 0; counter < lineNodes.length; counter++) {

			if (mainView.cellStates[0][lineNodes[counter]] > 0)
				lineStars += mainView.cellStates[0][lineNodes[counter]];
			else
				allCleared = false;
		}

		if (allCleared) {
			mainView.skillManager.activateSkill(10);
		}

		if (lineStars >= 12) {
			mainView.skillManager.activateSkill(12);
		}

		lineNodes = new int[] { 11, 30, 38, 54 };

		allCleared = true;
		lineStars = 0;

		for (int counter = 0; counter < 4; counter++) {

			if (mainView.cellStates[0][lineNodes[counter]] > 0)
				lineStars += mainView.cellStates[0][lineNodes[counter]];

			else
				allCleared = false;
		}

		if (allCleared) {
			mainView.skillManager.activateSkill(11);
		}

		if (lineStars >= 12) {
			mainView.skillManager.activateSkill(13);
		}

		lineNodes = new int[] { 6, 19, 46, 59 };

		allCleared = true;
		lineStars = 0;
		for (int counter = 0; counter < 4; counter++) {

			if (mainView.cellStates[0][lineNodes[counter]] > 0)
				lineStars += mainView.cellStates[0][lineNodes[counter]];

			else
				allCleared = false;
		}

		if (allCleared) {
			mainView.skillManager.activateSkill(19);
		}

		if (lineStars >= 12) {
			mainView.skillManager.activateSkill(21);
		}

		lineNodes = new int[] { 14, 27, 35, 51 };

		allCleared = true;
		lineStars = 0;

		for (int counter = 0; counter < 4; counter++) {

			if (mainView.cellStates[0][lineNodes[counter]] > 0)
				lineStars += mainView.cellStates[0][lineNodes[counter]];

			else
				allCleared = false;
		}
		if (allCleared) {
			mainView.skillManager.activateSkill(20);
		}

		if (lineStars >= 12) {
			mainView.skillManager.activateSkill(22);
		}

		if (mainView.cellStates[0][31] > 0)
			mainView.skillManager.activateSkill(16);
		if (mainView.cellStates[0][63] > 0)
			mainView.skillManager.activateSkill(17);
		// Checked after all the grants above so they count toward the 37.
		if (mainView.countActiveSkills() >= 37)
			mainView.skillManager.activateSkill(26);
		if (mainView.gameState.unlockedCount == 7)
			mainView.skillManager.activateSkill(25);

		MainView.doNothing();

		SoundPlayer.play(2);

		// Centres the map on the first open, unplayed node (state 0) of the current scene row; if
		// none exists, menuOffset stays at 0,0.
		for (var i = 0; i < mainView.cellStates[MainView.sceneIndex].length; i++)
			if (mainView.cellStates[MainView.sceneIndex][i] == 0) {
				centerOnNode(i);
				break;
			}
		// Row 1's node 0 follows row 0's node 64: it opens (0) once node 64 has stars and relocks
		// (-1) while it is still 0 and node 64 has none; values above 0 are left alone.
		if (mainView.cellStates[1][0] >= 0 || mainView.cellStates[0][64] <= 0) {
			if (mainView.cellStates[1][0] == 0 && mainView.cellStates[0][64] <= 0)
				mainView.cellStates[1][0] = -1;
		} else
			mainView.cellStates[1][0] = 0;
		// Row 2's node 0 opens once row 1's node 64 has stars; nothing here relocks it.
		if (mainView.cellStates[2][0] < 0 && mainView.cellStates[1][64] > 0)
			mainView.cellStates[2][0] = 0;

		// With row 0's node 2 locked, a score of exactly 65535 is brought to 0.
		if (mainView.cellStates[0][2] < 0 && MainView.getScore() == 65535) {
			MainView.addScore(-65535);
		}
	}

	/*---------------------------------------------------------------------------*/

	private int moveLinkedTiles(int dx, int dy) {
		// Moves every visible tile other than selectedTile whose offset from the selected tile
		// equals its grid distance times 100 px, meaning it is already joined, and returns how
		// many moved. It must run before the selected tile moves, because the link test uses the
		// selected tile's current position. Example: selected 9 at (120, 90), tile 10 at (220,
		// 90): 120-220 = (1-2)*100 and 90-90 = 0, so tile 10 moves too.
		int moved = 0;
		for (int idx = 0; idx < 64; idx++) {
			/* only move tiles linked to the selected tile in the same direction */
			if (mainView.tokens[idx].visible
					&& selectedTile != idx
					&& mainView.tokens[selectedTile].offsetX
							- mainView.tokens[idx].offsetX == (selectedTile % 8 - idx % 8)
									* 100
					&& mainView.tokens[selectedTile].offsetY
							- mainView.tokens[idx].offsetY == (selectedTile / 8 - idx / 8)
									* 100) {
				mainView.tokens[idx].offsetX += dx;
				mainView.tokens[idx].offsetY += dy;

				// Joined tiles are clamped to -80..880, wider than the -40..800 that onDraw
				// applies to the selected tile.
				if (mainView.tokens[idx].offsetX < -80)
					mainView.tokens[idx].offsetX = -80;
				else if (mainView.tokens[idx].offsetX > 800 + 80)
					mainView.tokens[idx].offsetX = 800 + 80;

				if (mainView.tokens[idx].offsetY < -80)
					mainView.tokens[idx].offsetY = -80;
				else if (mainView.tokens[idx].offsetY > 800 + 80)
					mainView.tokens[idx].offsetY = 800 + 80;

				moved++;
			}
		}

		return moved;
	}

	/*---------------------------------------------------------------------------*/

	@Override
	public final void setDepth(int depth) {
		// Negative depths are ignored and the previous depth is kept.
		if (depth >= 0)
			this.depth = depth;
	}

	/*---------------------------------------------------------------------------*/

	@Override
	public final void onTouch(int ev, int px, int py) {
		// ev 0 starts a gesture, 2 moves and 1 ends it. posY holds the previous event code and
		// stays 0 until a move passes 18 px (Manhattan) from the press point, so a release with
		// posY == 0 counts as a tap. While a scene script runs, touches only clear its
		// overlayActive flag.
		int n;

		if (sceneRunner != null) {
			sceneRunner.overlayActive = false;
		} else {
			if (subScreen != null) {
				var dialogResult = subScreen.onTouch(ev, px, py);
				// Result 4 closes the sub-screen and returns before touchPos and posY are updated.
				if (dialogResult == 4) {
					subScreen = null;
					return;
				}
				if (dialogResult == 1)
					mainView.changeScene(1);
			} else {
				switch (ev) {
				case 0:
					// The early return also leaves touchPos and posY unchanged.
					if (panelMode != 0) {
						panelMode = 0;
						return;
					}

					// In drag mode, a press within 90 px of an edge and inside a 100 px band at
					// its middle picks a scroll direction; anywhere else it picks the topmost
					// visible tile under the finger.
					if (dragMode) {
						// 왼쪽
						if (py > MainView.halfHeight - 50 && py < MainView.halfHeight + 50
								&& px < 90)
							selectedDir = 1;

						// 오른쪽
						else if (py > MainView.halfHeight - 50
								&& py < MainView.halfHeight + 50
								&& px > MainView.designWidth - 90)
							selectedDir = 2;
						// 상단
						else if (px > MainView.halfWidth - 50
								&& px < MainView.halfWidth + 50 && py < 90)
							selectedDir = 3;
						// 하단
						else if (px > MainView.halfWidth - 50
								&& px < MainView.halfWidth + 50
								&& py > MainView.designHeight - 90)
							selectedDir = 4;
						else {
							panelMode = 0;
							selectedTile = -1;

							// Walks zOrder from the top so the tile drawn last wins; each tile's
							// box is 100×100 at mapOffset plus its offset.
							for (n = 63; n >= 0; n--) {
								if (mainView.tokens[zOrder[n]].visible
										&& px > mapOffset.posX
												+ mainView.tokens[zOrder[n]].offsetX
										&& px < mapOffset.posX
												+ mainView.tokens[zOrder[n]].offsetX
												+ 100
										&& py > mapOffset.posY
												+ mainView.tokens[zOrder[n]].offsetY
										&& py < mapOffset.posY
												+ mainView.tokens[zOrder[n]].offsetY
												+ 100) {
									selectedTile = zOrder[n];

									// bring the touched tile to the top of the draw order
									for (int counter = n; counter < 63; counter++)
										zOrder[counter] = zOrder[counter + 1];
									zOrder[63] = selectedTile;

									break;
								}
							}
						}

					} else {

						// 차트
						if (py > MainView.designHeight - 180 && px < 120)
							panelMode = 1;
						else if (py > MainView.designHeight - 120
								&& px > MainView.designWidth - 100)
							panelMode = 2;
					}

					break;

				case 1:
					if (dragMode) {
						// Releasing an edge arrow stops the scroll; a tap acts on the tile under
						// it; otherwise a dragged tile is snapped.
						if (selectedDir > 0)
							selectedDir = -1;
						else if (posY == 0) {
							for (n = 63; n >= 0; n--) {
								if (mainView.tokens[zOrder[n]].visible
										&& px > mapOffset.posX
												+ mainView.tokens[zOrder[n]].offsetX
										&& px < mapOffset.posX
												+ mainView.tokens[zOrder[n]].offsetX
												+ 100
										&& py > mapOffset.posY
												+ mainView.tokens[zOrder[n]].offsetY
										&& py < mapOffset.posY
												+ mainView.tokens[zOrder[n]].offsetY
												+ 100) {

									mainView.selectedIndex = zOrder[n];
									// Tapping a locked tile: tiles 0..5 push scene 12 with label
									// "100"; others cost 100 score to open, saving progress and
									// playing an effect at the tap, or push scene 7 when the score
									// is short.
									if (mainView.cellStates[MainView.sceneIndex][mainView.selectedIndex] < 0) {

										if (mainView.selectedIndex <= 5) {
											mainView.labelTexts[0] = "100";
											mainView.pushScene(12);
										} else {
											if (MainView.getScore() >= 100) {
												mainView.cellStates[MainView.sceneIndex][mainView.selectedIndex] = 0;

												MainView.addScore(-100);
												mainView.saveProgress();
												effect = new Sprite("eff/7", px, py);
											} else
												mainView.pushScene(7);

										}
									}
									break;
								}
							}
						} else if (selectedTile >= 0) {
							// Within 12 px of its home cell (column*100, row*100), the tile and
							// its joined group shift by the same delta onto the grid. Example:
							// tile 10 at (205, 95) has home (200, 100), so the delta is (-5, +5).
							if (mainView.tokens[selectedTile].offsetX > selectedTile % 8 * 100
									- 12
									&& mainView.tokens[selectedTile].offsetX < selectedTile
											% 8 * 100 + 12
									&& mainView.tokens[selectedTile].offsetY > selectedTile / 8
											* 100 - 12
									&& mainView.tokens[selectedTile].offsetY < selectedTile
											/ 8 * 100 + 12) {

								var movedCount = moveLinkedTiles(selectedTile % 8 * 100
										- mainView.tokens[selectedTile].offsetX, selectedTile / 8
										* 100 - mainView.tokens[selectedTile].offsetY);
								// 63 moved means every other tile was joined, so the picture is
								// complete: merged is set, skill 18 granted and progress saved.
								if (movedCount == 63) {
									merged = true;
									mainView.skillManager.activateSkill(18);
									mainView.saveProgress();
								}
								// Adding (home - current) puts the tile exactly home; this must
								// follow moveLinkedTiles, which links tiles by the pre-snap
								// position.
								mainView.tokens[selectedTile].offsetX += selectedTile % 8 * 100
										- mainView.tokens[selectedTile].offsetX;
								mainView.tokens[selectedTile].offsetY += selectedTile / 8 * 100
										- mainView.tokens[selectedTile].offsetY;
							} else {
								// Otherwise the tile snaps to a neighbour whose matching edge is
								// within 10 px, checked above, left, right, then below, each check
								// using the position left by the one before; only the selected
								// tile moves, and the column guards keep tile-1 and tile+1 on the
								// same row.
								if (selectedTile-8 >= 0
										&& mainView.tokens[selectedTile].offsetX > mainView.tokens[selectedTile
												- 8].offsetX - 10
										&& mainView.tokens[selectedTile].offsetX < mainView.tokens[selectedTile
												- 8].offsetX + 10
										&& mainView.tokens[selectedTile].offsetY > mainView.tokens[selectedTile
												- 8].offsetY + 100 - 10
										&& mainView.tokens[selectedTile].offsetY < mainView.tokens[selectedTile
												- 8].offsetY + 100 + 10) {
									mainView.tokens[selectedTile].offsetX = mainView.tokens[selectedTile
											- 8].offsetX;
									mainView.tokens[selectedTile].offsetY = mainView.tokens[selectedTile
											- 8].offsetY + 100;
								}
								if (selectedTile % 8 > 0
										&& mainView.tokens[selectedTile].offsetX > mainView.tokens[selectedTile
												- 1].offsetX + 100 - 10
										&& mainView.tokens[selectedTile].offsetX < mainView.tokens[selectedTile
												- 1].offsetX + 100 + 10
										&& mainView.tokens[selectedTile].offsetY > mainView.tokens[selectedTile
												- 1].offsetY - 10
										&& mainView.tokens[selectedTile].offsetY < mainView.tokens[selectedTile
												- 1].offsetY + 10) {
									mainView.tokens[selectedTile].offsetX = mainView.tokens[selectedTile
											- 1].offsetX + 100;
									mainView.tokens[selectedTile].offsetY = mainView.tokens[selectedTile
											- 1].offsetY;
								}
								if (selectedTile % 8 < 7
										&& mainView.tokens[selectedTile].offsetX > mainView.tokens[selectedTile
												+ 1].offsetX - 100 - 10
										&& mainView.tokens[selectedTile].offsetX < mainView.tokens[selectedTile
												+ 1].offsetX - 100 + 10
										&& mainView.tokens[selectedTile].offsetY > mainView.tokens[selectedTile
												+ 1].offsetY - 10
										&& mainView.tokens[selectedTile].offsetY < mainView.tokens[selectedTile
												+ 1].offsetY + 10) {
									mainView.tokens[selectedTile].offsetX = mainView.tokens[selectedTile
											+ 1].offsetX - 100;
									mainView.tokens[selectedTile].offsetY = mainView.tokens[selectedTile
											+ 1].offsetY;
								}
								if (selectedTile < 56
										&& mainView.tokens[selectedTile].offsetX > mainView.tokens[selectedTile
												+ 8].offsetX - 10
										&& mainView.tokens[selectedTile].offsetX < mainView.tokens[selectedTile
												+ 8].offsetX + 10
										&& mainView.tokens[selectedTile].offsetY > mainView.tokens[selectedTile
												+ 8].offsetY - 100 - 10
										&& mainView.tokens[selectedTile].offsetY < mainView.tokens[selectedTile
												+ 8].offsetY - 100 + 10) {
									mainView.tokens[selectedTile].offsetX = mainView.tokens[selectedTile
											+ 8].offsetX;
									mainView.tokens[selectedTile].offsetY = mainView.tokens[selectedTile
											+ 8].offsetY - 100;
								}
							}
						}
						// This break skips the selectedTile reset below, so in drag mode the
						// selection lasts until the next press.
						break;
					} else if (panelMode > 0) {

						// panelMode stays set after opening its panel until the next press clears
						// it.
						if (panelMode == 1)
							mainView.sceneStack.add(mainView.skillManager);
						else if (panelMode == 2)
							mainView.changeScene(6);
					} else if (posY == 0) {
						// Drag mode can be toggled only once row 0's node 0 has stars; taps below
						// y 80 test each node's 80×80 box. The loop covers 65 nodes, so
						// nodePositions must hold at least 65 entries, and it does not stop at a
						// hit.
						if (mainView.cellStates[0][0] > 0 && px < 80 && py < 80)
							dragMode = !dragMode;

						else if (py > 80)
							for (n = 0; n < 65; n++)
								if (menuOffset.posX
										+ nodePositions[n].posX < px
										&& menuOffset.posX
												+ nodePositions[n].posX + 80 > px
										&& menuOffset.posY
												+ nodePositions[n].posY < py
										&& menuOffset.posY
												+ nodePositions[n].posY + 80 > py) {
									// Type 5 nodes push scene 50; any other node that is not
									// locked opens scene 1 with selectedIndex set.
									if (nodeData[MainView.sceneIndex][n] == 5)
										mainView.pushScene(50);
									else if (mainView.cellStates[MainView.sceneIndex][n] >= 0) {
										mainView.selectedIndex = n;
										mainView.changeScene(1);
									}
								}
					}

					// Ends any tile selection after a non-drag release.
					selectedTile = -1;
					break;

				case 2:
					// Moves are ignored while an edge arrow is held. The early returns leave
					// touchPos at the press point, so the 18 px test is measured from there and
					// the first accepted delta covers the whole distance moved.
					if (selectedDir < 0) {
						if (posY == 0
								&& Math.abs(px - touchPos.posX) + Math.abs(py - touchPos.posY) < 18)
							return;
						if (panelMode != 0)
							return;

						dragDelta[0] += px - touchPos.posX;
						dragDelta[1] += py - touchPos.posY;
					}
					break;
				}
			}

			// Records the point for the next delta and the event code in posY.
			touchPos.posX = px;
			touchPos.posY = py;
			posY = ev;
		}

	}

	/*---------------------------------------------------------------------------*/

	@Override
	public final void onDraw(GameCanvas canvas) {
		// Fills the screen with colour 0, advances any scene script and handles the overlay
		// button, then draws the tile puzzle or the world map, with the sub-screen or script
		// overlay and any effect sprite on top.
		canvas.fillScreen(0);

		float scaleX, scaleY;

		int n;

		if (sceneRunner != null) {
			if (sceneRunner.advance()) {
				mainView.setOverlay(true);
				sceneRunner = null;
				mainView.stageNo = -1;
			}
		} else if (mainView.overlayButton.takeEvent() == 1) {
			// The overlay button leaves drag mode first; outside it, it saves progress and changes
			// to scene 4.
			if (dragMode)
				dragMode = false;
			else {
				mainView.saveProgress();
				mainView.changeScene(4);
			}
		}

		if (dragMode) {
			if (dragDelta[0] != 0 || dragDelta[1] != 0) {
				// Drag goes to the selected tile and its group while the picture is incomplete,
				// otherwise it pans the puzzle view.
				if (selectedTile >= 0 && !merged) {

					moveLinkedTiles(dragDelta[0], dragDelta[1]);
					mainView.tokens[selectedTile].offsetX += dragDelta[0];
					mainView.tokens[selectedTile].offsetY += dragDelta[1];

					if (mainView.tokens[selectedTile].offsetX < -40)
						mainView.tokens[selectedTile].offsetX = -40;
					else if (mainView.tokens[selectedTile].offsetX > 800)
						mainView.tokens[selectedTile].offsetX = 800;

					if (mainView.tokens[selectedTile].offsetY < -40)
						mainView.tokens[selectedTile].offsetY = -40;
					else if (mainView.tokens[selectedTile].offsetY > 800)
						mainView.tokens[selectedTile].offsetY = 800;

					// While the finger is still moving (last event 2), a tile pushed past a screen
					// edge scrolls the view by the overshoot and moves the tile the other way in
					// map space, so its screen place stays and the view keeps scrolling each
					// frame. Example: mapOffset.posX -50 and offsetX 30 give n = -20, so
					// mapOffset.posX becomes -30 and offsetX 10, and screen x stays -20.
					if (posY == 2) {
						if (mapOffset.posX + mainView.tokens[selectedTile].offsetX < 0) {
							n = mapOffset.posX
									+ mainView.tokens[selectedTile].offsetX;
							mapOffset.posX -= n;
							mainView.tokens[selectedTile].offsetX += n;
						} else if (mapOffset.posX
								+ mainView.tokens[selectedTile].offsetX + 100 > MainView.designWidth) {
							n = MainView.designWidth
									- (mapOffset.posX
											+ mainView.tokens[selectedTile].offsetX + 100);
							mapOffset.posX += n;
							mainView.tokens[selectedTile].offsetX -= n;
						}
						if (mapOffset.posY + mainView.tokens[selectedTile].offsetY < 0) {
							n = mapOffset.posY
									+ mainView.tokens[selectedTile].offsetY;
							mapOffset.posY -= n;
							mainView.tokens[selectedTile].offsetY += n;
						} else if (mapOffset.posY
								+ mainView.tokens[selectedTile].offsetY + 100 > MainView.designHeight) {
							n = MainView.designHeight
									- (mapOffset.posY
											+ mainView.tokens[selectedTile].offsetY + 100);
							mapOffset.posY += n;
							mainView.tokens[selectedTile].offsetY -= n;
						}
					}
				} else {
					mapOffset.posX += dragDelta[0];
					mapOffset.posY += dragDelta[1];
				}
				dragDelta[0] = 0;
				dragDelta[1] = 0;
			}

			// scroll while an edge arrow is held
			if (selectedDir > 0) {
				if (selectedDir == 1)
					mapOffset.posX += 15;
				else if (selectedDir == 2)
					mapOffset.posX -= 15;
				else if (selectedDir == 3)
					mapOffset.posY += 15;
				else if (selectedDir == 4)
					mapOffset.posY -= 15;
			}

			// 한계
			if (mapOffset.posX > 100)
				mapOffset.posX = 100;
			if (mapOffset.posX < -(900 - MainView.designWidth))
				mapOffset.posX = -(900 - MainView.designWidth);
			if (mapOffset.posY > 100)
				mapOffset.posY = 100;
			if (mapOffset.posY < -(900 - MainView.designHeight))
				mapOffset.posY = -(900 - MainView.designHeight);

			viewport.bounds.left = mapOffset.posX - 66;
			viewport.bounds.top = mapOffset.posY - 66;

			viewport.draw(canvas);
			// Tiles are drawn in zOrder order, each 30 px up-left of its 100 px hit box.
			for (n = 0; n < 64; n++)
				if (mainView.tokens[zOrder[n]].visible)
					canvas.drawBitmapAt(
							mainView.tokens[zOrder[n]].image,

							mapOffset.posX
									+ mainView.tokens[zOrder[n]].offsetX
									- 30,
							mapOffset.posY
									+ mainView.tokens[zOrder[n]].offsetY
									- 30);

			// Arrows are drawn with alpha 100 at the bands that onTouch tests.
			canvas.drawBitmapAlpha(uiIcons[6], MainView.halfWidth - 40, 1,
					100);

			canvas.drawBitmapAlpha(uiIcons[7], MainView.halfWidth - 40,
					(MainView.designHeight) - 82, 100);
			canvas.drawBitmapAlpha(uiIcons[8], 1, MainView.halfHeight - 40,
					100);
			canvas.drawBitmapAlpha(uiIcons[9], MainView.designWidth - 82,
					MainView.halfHeight - 40, 100);

		}

		// Drag 모드 아닐때
		else {
			// Clamps menuOffset between 0 and screen size minus map size, taking the map as ten
			// strips of worldMarks[0]'s width and one strip's height.
			menuOffset.posX += dragDelta[0];
			menuOffset.posY += dragDelta[1];

			if (menuOffset.posX > 0)
				menuOffset.posX = 0;
			else if (menuOffset.posX < -worldMarks[0].getWidth() * 10
					+ MainView.designWidth)
				menuOffset.posX = -worldMarks[0].getWidth() * 10
						+ MainView.designWidth;

			if (menuOffset.posY > 0)
				menuOffset.posY = 0;
			else if (menuOffset.posY < -worldMarks[0].getHeight()
					+ MainView.designHeight)
				menuOffset.posY = -worldMarks[0].getHeight()
						+ MainView.designHeight;

			dragDelta[0] = 0;
			dragDelta[1] = 0;
			// Strips are drawn at 149 px steps; scene row 1 draws them tinted.
			if (MainView.sceneIndex == 1)
				for (n = 0; n < 10; n++)
					canvas.drawBitmapTinted(worldMarks[n], menuOffset.posX
							+ n * 149, menuOffset.posY, 1090453504);
			else
				for (n = 0; n < 10; n++)
					canvas.drawBitmapAt(worldMarks[n], menuOffset.posX
							+ n * 149, menuOffset.posY);
			for (n = 0; n < nodeData[0].length; n++) {
				// A locked node is drawn at 70% size, shifted 15 px, under the shadow filter,
				// which is cleared right after so later draws are not affected.
				if (mainView.cellStates[MainView.sceneIndex][n] < 0) {
					GameCanvas.applyShadowFilter();
					canvas.drawBitmapScaled(stageIcons[nodeData[MainView.sceneIndex][n]],
							menuOffset.posX + nodePositions[n].posX + 15, menuOffset.posY
									+ nodePositions[n].posY + 15,
									stageIcons[nodeData[MainView.sceneIndex][n]].getWidth() * .7f,
									stageIcons[nodeData[MainView.sceneIndex][n]].getHeight() * .7f);
					GameCanvas.clearColorFilter();
				} else if (mainView.cellStates[MainView.sceneIndex][n] != 0) {
					canvas.drawBitmapAt(
							stageIcons[nodeData[MainView.sceneIndex][n]],
							menuOffset.posX + nodePositions[n].posX,
							menuOffset.posY + nodePositions[n].posY);
					// Stars sit 25 px apart and are centred by (3 - count) * 15: one star at +30,
					// two at +15 and +40, three at 0, 25 and 50.
					for (int k = 0; k < mainView.cellStates[MainView.sceneIndex][n]; k++)
						canvas.drawBitmapAt(starBadge, menuOffset.posX
								+ nodePositions[n].posX + k * 25 + (3
								- mainView.cellStates[MainView.sceneIndex][n]) * 15,
								menuOffset.posY + nodePositions[n].posY + 50);
				} else {

					// Open, unplayed nodes pulse between 80% and 120% size, oscillate being read
					// as a percentage, and are offset by half the size change to stay centred.
					// Example: at 120 a 60 px icon is 72 px wide and drawn 6 px left.
					scaleX = TickTimer.oscillate(80, 120, 17, null) * .01f
							* stageIcons[nodeData[MainView.sceneIndex][n]].getWidth();
					scaleY = (TickTimer.oscillate(80, 120, 17, null)) * .01f
							* stageIcons[nodeData[MainView.sceneIndex][n]].getHeight();
					canvas.drawBitmapScaled(stageIcons[nodeData[MainView.sceneIndex][n]],
							menuOffset.posX + nodePositions[n].posX
									+ (stageIcons[nodeData[MainView.sceneIndex][n]].getWidth() - scaleX) / 2,
							menuOffset.posY
									+ nodePositions[n].posY
									+ (stageIcons[nodeData[MainView.sceneIndex][n]].getHeight() - scaleY) / 2,
									scaleX, scaleY);
				}
			}
			canvas.drawShadow(MainView.designHeight, MainView.designWidth, GameScreen.FLAG_ON);
			// Each frame both timers fall 5 and the active panel's rises 15, a net 10 per frame up
			// to 60; an inactive one falls 5 per frame to 0.
			for (n = 0; n < 2; n++) {
				panelTimers[n] -= 5;
				if (panelTimers[n] < 0)
					panelTimers[n] = 0;
			}

			if (panelMode == 1) {
				panelTimers[0] += 15;
				if (panelTimers[0] > 60)
					panelTimers[0] = 60;
			} else if (panelMode == 2) {
				panelTimers[1] += 15;
				if (panelTimers[1] > 60)
					panelTimers[1] = 60;
			}

			// Panels and score show only once row 0's node 0 has stars; uiIcons[0] slides from x
			// -60 at timer 0 to -20 at 60 and rises by the timer value.
			if (mainView.cellStates[0][0] > 0) {
				canvas.drawBitmapAt(uiIcons[0], panelTimers[0] * 2 / 3 - 60,
						MainView.designHeight
								- uiIcons[0].getHeight() - panelTimers[0] + 70);
				canvas.drawBitmapAt(
						uiIcons[1],
						MainView.designWidth - panelTimers[1]
								* 2 / 3 + 80 - uiIcons[1].getWidth(),
								MainView.designHeight
								- uiIcons[1].getHeight() - panelTimers[1] + 70);
				// The score text is drawn first, and the value drawPadded returns sets
				// uiIcons[2]'s x to its left.
				canvas.drawBitmapAt(
						uiIcons[2],
						MainView.halfWidth - MainView.textLabels[7]
								.drawPadded(canvas, mainView.getDisplayedScore(), MainView.halfWidth + 40,
										MainView.designHeight - 36, true, 1,
										0)
								+ 10, MainView.designHeight - 44);
				canvas.drawBitmapAt(uiIcons[3], 0.0f, 0.0f);
			}
		}

		if (subScreen != null)
			subScreen.draw(canvas);
		else if (sceneRunner != null)
			sceneRunner.draw(canvas);

		// The effect sprite is dropped once its draw reports it finished.
		if (effect != null)
			if (effect.draw(canvas))
				effect = null;
	}

	/**
	 * Puts the node at the horizontal centre and 70 px above the vertical centre, then applies the
	 * same clamps as onDraw; nodePositions and worldMarks must already be loaded.
	 */
	final void centerOnNode(int node) {
		menuOffset.posX = -nodePositions[node].posX
				+ MainView.halfWidth;
		menuOffset.posY = -nodePositions[node].posY
				+ MainView.halfHeight - 70;

		if (menuOffset.posX > 0)
			menuOffset.posX = 0;
		else if (menuOffset.posX < -worldMarks[0].getWidth() * 10
				+ MainView.designWidth)
			menuOffset.posX = -worldMarks[0].getWidth() * 10
					+ MainView.designWidth;
		if (menuOffset.posY > 0)
			menuOffset.posY = 0;
		else if (menuOffset.posY < -worldMarks[0].getHeight()
				+ MainView.designHeight)
			menuOffset.posY = -worldMarks[0].getHeight()
					+ MainView.designHeight;
	}
}
