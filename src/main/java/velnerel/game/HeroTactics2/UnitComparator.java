/*
 * Compares two units by the key playerIndex shifted left by four plus progress and returns the
 * first key minus the second, so a negative result puts the first unit earlier.
 */
package velnerel.game.HeroTactics2;

import java.util.Comparator;

final class UnitComparator implements Comparator {
    final UnitManager manager;

    UnitComparator(UnitManager unitManager) {
        this.manager = unitManager;
    }

    // orders by player first, then by progress along the lane
    @Override
    public final int compare(Object first, Object second) {
        Unit unit = (Unit) first;
        Unit other = (Unit) second;
        return (unit.playerIndex << 4) + unit.progress - ((other.playerIndex << 4) + other.progress);
    }
}
