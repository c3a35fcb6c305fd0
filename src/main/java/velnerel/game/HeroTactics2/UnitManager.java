/*
 * Owns the list of live units in spawn order and answers the questions units ask about each other.
 * spawnUnit builds a Unit, gives it the next serial and, for a type-3 aura skill, applies the aura
 * to units already present before appending it; the sum and scale methods compute the same auras
 * for a unit still being built. The other methods find units by serial, lane front or index, count
 * them and map progress to screen coordinates through one shared Point. The constructor must run
 * before any Unit is made, because it sets Unit.battle.
 */
package velnerel.game.HeroTactics2;

import java.util.Vector;

import velnerel.core.DataFile;
import velnerel.core.Point;
import velnerel.core.SoundPlayer;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

public final class UnitManager {
    Battle battle;
    UnitComparator comparator;
    int lane1Count;
    int nextSerial;
    Vector units;
    Point unitPos = new Point();

    UnitManager(Battle battle2) {
        this.battle = battle2;
        this.nextSerial = 0;
        this.lane1Count = 0;
        if (Unit.mobReader == null) {
            Unit.mobReader = new DataFile("mob");
        }
        // Units reach the battle through this static, so a second manager points every unit at its
        // own battle.
        Unit.battle = this.battle;
        this.comparator = new UnitComparator(this);
        this.units = new Vector();
    }

    /**
     * Returns the serial of the first eligible unit, scanning from the oldest for lanes other than
     * 0 and from the newest for lane 0, or -1 when none qualifies. Units in states 2 and 5,
     * summons when skipSummons is set, and units with a param1 5 skill are skipped.
     */
    final int findFrontSerial(int playerIndex, int lane, boolean skipSummons) {
        int size = this.units.size();
        if (lane != 0) {
            for (int i = 0; i < size; i++) {
                Unit unit = (Unit) this.units.elementAt(i);
                if (unit.playerIndex == playerIndex && unit.lane == lane && unit.state != 2 && unit.state != 5 && (!skipSummons || unit.summonFlag == 0)) {
                    if (unit.skill == null || unit.skill.param1 != 5) {
                        return unit.serial;
                    }
                }
            }
            return -1;
        }
        for (int i = size - 1; i >= 0; i--) {
            Unit unit2 = (Unit) this.units.elementAt(i);
            if (unit2.playerIndex == playerIndex && unit2.lane == lane && unit2.state != 2 && unit2.state != 5 && (!skipSummons || unit2.summonFlag == 0)) {
                if (unit2.skill == null || unit2.skill.param1 != 5) {
                    return unit2.serial;
                }
            }
        }
        return -1;
    }

    /**
     * Linear search that returns null when no listed unit has the serial.
     */
    final Unit findBySerial(int serial) {
        int size = this.units.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) this.units.elementAt(i);
            if (unit.serial == serial) {
                return unit;
            }
        }
        return null;
    }

    /**
     * True when a same-player unit on the lane that is not in state 2 carries a type-3 aura with
     * param1 4, the aura that spawnUnit turns into guard stacks.
     */
    public final boolean hasRallyBuff(int playerIndex, int lane) {
        int size = this.units.size();
        boolean found = false;
        int index = 0;
        while (true) {
            if (index >= size) {
                break;
            }
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit != null && unit.skill != null && unit.playerIndex == playerIndex && unit.lane == lane && unit.state != 2 && unit.skill.type == 3 && unit.skill.param1 == 4) {
                found = true;
                break;
            }
            index++;
        }
        return found;
    }

    // lanes run diagonally: two pixels left for every pixel down
    final Point positionOf(Unit unit) {
        // Returns the shared unitPos, so each call overwrites the last result. Progress 50 on a
        // lane at (200, 100) gives (160, 158).
        this.unitPos.posX = (this.battle.lanes[unit.playerIndex].position.posX + 60) - (unit.progress << 1);
        this.unitPos.posY = this.battle.lanes[unit.playerIndex].position.posY + 8 + unit.progress;
        return this.unitPos;
    }

    // a negative lane counts every unit, otherwise only the non-summoned ones in that lane
    public final int countUnits(int lane) {
        // The running total moves through count, next and result and ends up in index, so one
        // return serves both branches: on lane 1 with two regular units and one summon it returns
        // 2.
        int result;
        int next;
        int index = 0;
        if (lane < 0) {
            index = this.units.size();
        } else {
            int size = this.units.size();
            int count = 0;
            while (true) {
                result = count;
                if (index >= size) {
                    break;
                }
                Unit unit = (Unit) this.units.elementAt(index);
                if (unit.summonFlag == 0 && unit.lane == lane) {
                    next = result + 1;
                } else {
                    next = result;
                }
                count = next;
                index++;
            }
            index = result;
        }
        return index;
    }

    /**
     * Each qualifying param1 0 aura adds value percent of the base, so auras add rather than
     * compound: two 20 percent auras on 50 give 50 + 10 + 10 = 70.
     */
    final int sumAttackBonus(int base, int playerIndex, int lane) {
        int size = this.units.size();
        int index = 0;
        int total = base;
        while (index < size) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit != null && unit.skill != null && unit.playerIndex == playerIndex && unit.lane == lane && unit.state != 2 && unit.skill.type == 3) {
                int next = unit.skill.param1 == 0 ? ((unit.skill.value * base) / 100) + total : total;
                total = next;
            }
            index++;
        }
        return total;
    }

    /**
     * Works like sumAttackBonus, but for param1 1 auras, so hp bonuses also add up from the base.
     */
    final int sumHpBonus(int base, int playerIndex, int lane) {
        int size = this.units.size();
        int index = 0;
        int total = base;
        while (index < size) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit != null && unit.skill != null && unit.playerIndex == playerIndex && unit.lane == lane && unit.state != 2 && unit.skill.type == 3) {
                int next = unit.skill.param1 == 1 ? ((unit.skill.value * base) / 100) + total : total;
                total = next;
            }
            index++;
        }
        return total;
    }

    /**
     * Here the auras come from the player's other lanes, and param1 3 auras add value percent of
     * the base, matching how spawnUnit applies them to lane 1 - lane.
     */
    final int sumMaxAttackBonus(int base, int playerIndex, int lane) {
        int size = this.units.size();
        int index = 0;
        int total = base;
        while (index < size) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit != null && unit.skill != null && unit.playerIndex == playerIndex && unit.lane != lane && unit.state != 2 && unit.skill.type == 3) {
                int next = unit.skill.param1 == 3 ? ((unit.skill.value * base) / 100) + total : total;
                total = next;
            }
            index++;
        }
        return total;
    }

    /**
     * Param1 2 auras from other lanes compound, because each multiplies the running total: two 10
     * percent auras on 100 give 110 and then 121.
     */
    final int scaleDefense(int base, int playerIndex, int lane) {
        int size = this.units.size();
        int index = 0;
        int total = base;
        while (index < size) {
            Unit unit = (Unit) this.units.elementAt(index);
            if (unit != null && unit.skill != null && unit.playerIndex == playerIndex && unit.lane != lane && unit.state != 2 && unit.skill.type == 3) {
                int next = unit.skill.param1 == 2 ? ((total * (unit.skill.value + 100)) / 100) + 0 : total;
                total = next;
            }
            index++;
        }
        return total;
    }

    /**
     * The unit is built before it joins the list, so its constructor sums only earlier units'
     * auras and its own aura below reaches only those earlier units.
     */
    final Unit spawnUnit(Sprite sprite, int unitType, int playerIndex, int lane, int level) {
        Unit unit = new Unit(unitType, playerIndex, lane, sprite, level);
        unit.serial = this.nextSerial;
        this.nextSerial++;
        if (lane == 1) {
            this.lane1Count++;
        }
        // a new unit with an aura skill buffs the units already on the field
        if (unit.skill != null && unit.skill.type == 3) {
            int size = this.units.size();
            if (unit.skill.param1 == 0) {
                for (int i = 0; i < size; i++) {
                    Unit other = (Unit) this.units.elementAt(i);
                    if (other != null && other.playerIndex == unit.playerIndex && other.lane == unit.lane) {
                        // Attack auras add a percentage of each target's record attack, not its
                        // current value, so repeated auras stack linearly.
                        other.attackPower += (other.attackGrowth * unit.skill.value) / 100;
                    }
                }
            } else if (unit.skill.param1 == 1) {
                for (int i = 0; i < size; i++) {
                    Unit other = (Unit) this.units.elementAt(i);
                    if (other != null && other.playerIndex == unit.playerIndex && other.lane == unit.lane) {
                        // Hp rises by the same amount as maxHp, which keeps damage taken: 80 of
                        // 100 with a 20 percent aura becomes 100 of 120.
                        int oldMaxHp = other.maxHp;
                        other.maxHp += (other.hpGrowth * unit.skill.value) / 100;
                        other.hp = (other.maxHp - oldMaxHp) + other.hp;
                    }
                }
            } else if (unit.skill.param1 == 2) {
                for (int i = 0; i < size; i++) {
                    Unit other = (Unit) this.units.elementAt(i);
                    // Defense and timer auras target lane 1 - unit.lane instead of the unit's own
                    // lane.
                    if (other != null && other.playerIndex == unit.playerIndex && other.lane == 1 - unit.lane) {
                        other.defense = (other.defense * (unit.skill.value + 100)) / 100;
                    }
                }
            } else if (unit.skill.param1 == 3) {
                for (int i = 0; i < size; i++) {
                    Unit other = (Unit) this.units.elementAt(i);
                    if (other != null && other.playerIndex == unit.playerIndex && other.lane == 1 - unit.lane) {
                        other.maxAttack += (other.baseAttack * unit.skill.value) / 100;
                        // Advancing units get a timer of the new length, seeked from their
                        // progress so they keep their place.
                        if (other.state == 0) {
                            other.actionTimer = new TickTimer(other.maxAttack);
                            if (other.lane == 1) {
                                other.actionTimer.seek(220 - other.progress);
                            } else {
                                other.actionTimer.seek(other.progress);
                            }
                        }
                    }
                }
            } else if (unit.skill.param1 == 4) {
                // Param1 4 also raises the lane's phase counter and gives every non-summoned unit
                // of the same player and lane a guard stack.
                this.battle.lanes[unit.playerIndex].phase++;
                for (int i = 0; i < size; i++) {
                    Unit other = (Unit) this.units.elementAt(i);
                    if (other != null && other.playerIndex == unit.playerIndex && other.lane == unit.lane && other.summonFlag == 0) {
                        other.guardStacks++;
                    }
                }
            }
        }
        this.units.addElement(unit);
        // Sound 11 plays only while battle.script.finished is false.
        if (!this.battle.script.finished) {
            SoundPlayer.playEffect(11);
        }
        return unit;
    }

    /**
     * Out-of-range indexes return null, which lets Unit scan a fixed 30 slots.
     */
    final Unit unitAt(int index) {
        if (index < 0 || index >= this.units.size()) {
            return null;
        }
        return (Unit) this.units.elementAt(index);
    }
}
