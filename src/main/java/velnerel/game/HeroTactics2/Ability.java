/*
 * Reads one ability record, laid out as a type byte, a param1 byte and two shorts (param2, then
 * value), from the shared "ability" file. The one-argument constructor only reads the record. The
 * unit constructor also applies it: type 1 builds a Skill, and type 2 changes the unit's attack,
 * HP or guard, chosen by param1.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.DataFile;
import velnerel.core.TickTimer;

public final class Ability {

    /**
     * A single shared file cursor: each constructor loads its record and then reads the fields in
     * layout order.
     */
    static DataFile abilityData = new DataFile("ability");
    int type;
    int param1;
    int param2;
    int value;
    TickTimer timer;
    Skill skill;

    Ability(int abilityId) {
        abilityData.loadRecord(abilityId);
        this.type = abilityData.readByte();
        this.param1 = abilityData.readByte();
        this.param2 = abilityData.readShort();
        this.value = abilityData.readShort();
    }

    Ability(Unit unit, int abilityId) {
        abilityData.loadRecord(abilityId);
        this.type = abilityData.readByte();
        this.param1 = abilityData.readByte();
        this.param2 = abilityData.readShort();
        this.value = abilityData.readShort();
        // param1 is passed as the skill id and param2 as the level.
        if (this.type == 1) {
            this.skill = new Skill(this.param1, this.param2);
        } else if (this.type == 2) {
            if (this.param1 == 2) {
                unit.attackPower += this.value;
                // A negative value can lower attack, so both the real and the shown attack are
                // floored at 0. For example, attack 3 with value -5 becomes 0.
                if (unit.attackPower < 0) {
                    unit.attackPower = 0;
                }

                unit.shownAttack += this.value;
                if (unit.shownAttack < 0) {
                    unit.shownAttack = 0;
                }
            } else if (this.param1 == 3) {
                // Max HP and current HP rise together and are not clamped.
                unit.maxHp += this.value;
                unit.hp += this.value;
            } else if (this.param1 == 7) {
                unit.guardStacks = 1;
            }
        }

    }
}
