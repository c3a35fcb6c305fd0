/*
 * Checks the formation scene of stage 0: units going into and out of slots, a press and release in
 * one frame, the info panel's level, and what Start and a unit tap refuse. Every test reaches the
 * scene through GameHost.toFormation, and formation() reads the current scene anew each time. A
 * refusal shows as a popup with an id; refused() taps Start, checks the id and that the scene
 * stayed, then closes the popup by tapping outside it.
 */
package velnerel.game.HeroTactics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormationTest extends GameTest {
	// unit cells of a new game: soldier, fire tower, (fire warrior,) ice tower, earth tower
	static final int[] CELL_X = {157, 241, 325, 409};

	FormationScene formation() {
		return (FormationScene) game.view.currentScene;
	}

	/**
	 * Taps Start at (730, 391) and expects the popup with this id while the formation stays on.
	 */
	void refused(int popup) {
		game.tap(730, 391).until("popup " + popup, () -> game.popup() != null, 2000);
		assertEquals(popup, game.popupId());
		assertTrue(game.view.currentScene instanceof FormationScene);
		game.tap(10, 10).until("the popup closed", () -> game.popup() == null, 2000);
	}

	@Test
	public void aTappedUnitTakesTheFirstFreeSlotAndATappedSlotGivesItBack() {
		game = GameHost.launch().toMenu().toFormation();
		SlotGrid slots = game.view.gameState;
		// The fire tower is tapped first, so it takes slot 0 and the soldier takes slot 1.
		game.tap(CELL_X[1], 56).tap(CELL_X[0], 56);
		assertSame(formation().units[1], slots.slots[0]);
		assertSame(formation().units[0], slots.slots[1]);
		game.tap(CELL_X[0], 56);            // already placed: not again
		assertNull(slots.slots[2]);
		game.tap(40, 30);                   // slot 0 gives the tower back
		assertNull(slots.slots[0]);
		// The returned tower becomes ready again, while the soldier, still placed, stays not
		// ready.
		assertTrue(formation().unitReady[1]);
		assertFalse(formation().unitReady[0]);
		// The tower goes back into slot 0, the first free slot, though slot 1 is taken.
		game.tap(CELL_X[1], 56);
		assertSame(formation().units[1], slots.slots[0]);
	}

	@Test
	public void aPressAndReleaseOnAnEmptyCellWithinOneFrameChoosesTheLastUnit() {
		game = GameHost.launch().toMenu().toFormation().tapInOneFrame(CELL_X[0], 122);
		assertSame(formation().units[3], formation().selectedUnit);
	}

	@Test
	public void theInfoPanelShowsTheChosenUnitsOwnLevel() {
		game = GameHost.launch().toMenu();
		game.view.skillCounts[0][0] = 2;    // the soldier at its second level
		game.toFormation();
		Skill soldier = formation().units[0];
		// Drawing under the lock keeps the game's own frame from running between the change and
		// this frame.
		synchronized (game.view.getHolder()) {
			Skill.loadedIndex = -1;         // as the lab's preview of the level below leaves it
			new Skill(soldier.skillId, 0).drawInfo(MainView.graphics, 494, 0, false);
			game.frame();
		}
		// The Skill is built with 0, yet the value shown must be read from the soldier's own
		// magicId at level 2.
		assertEquals(Unit.readShortAt(soldier.magicId, 1), Skill.infoValues[0]);
	}

	@Test
	public void startRefusesAnEmptyFormationAndOneWithoutAWalkingUnitThenStartsTheBattle() {
		game = GameHost.launch().toMenu().toFormation();
		// An empty formation gives popup 3, and one with only a tower gives popup 49.
		refused(3);
		game.tap(CELL_X[1], 56);            // a tower only
		refused(49);
		game.tap(CELL_X[0], 56).tap(730, 391).until(HeroTacticsScreen.class, 5000);
	}

	@Test
	public void aUnitIsRefusedWhileNoTowerMakesItsResource() {
		game = GameHost.launch().toMenu();
		game.view.skillCounts[1][2] = 1;    // the fire warrior costs fire
		game.toFormation();
		SlotGrid slots = game.view.gameState;
		// Before any fire tower is placed, the fire warrior gives popup 4 and takes no slot.
		game.tap(CELL_X[2], 56).until("popup 4", () -> game.popup() != null, 2000);
		assertEquals(4, game.popupId());
		assertNull(slots.slots[0]);
		// After the popup closes, the fire tower goes first, so the warrior is accepted into slot
		// 1.
		game.tap(10, 10).run(200).tap(CELL_X[1], 56).tap(CELL_X[2], 56);
		assertSame(formation().units[2], slots.slots[1]);
	}
}
