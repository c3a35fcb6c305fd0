/*
 * Models one castable card. The constructor reads its name, icon, cooldown length, kind, five
 * costs, magic id and description from the "skill" file. Static helpers read per-level values and
 * effect codes from the "magic" file. canAfford and pay check and deduct costs, and useOn casts
 * according to kind, with resetTimer starting the cooldown that both useOn and drawCard inspect.
 * drawInfo and drawCard render the detail panel and the hand card. The two data files, the info
 * bitmaps and the info values are static, so every instance shares them and their cursors.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.Point;
import velnerel.core.SoundPlayer;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

public final class Skill {

    /**
     * Both files are created lazily by whichever method needs them first. Each read sequence
     * starts with loadRecord on the shared cursor, so one method's reads must finish before
     * another method loads a record in the same file.
     */
    static DataFile magicData;
    static DataFile skillData;
    /**
     * Loaded once by the first constructor with a non-negative id: entries 0–4 come from ui0–ui4
     * and entry 5 from ui14. drawCard uses entries 1–4 for the stat costs and entry 5 for the
     * score cost.
     */
    static Bitmap[] infoIcons = null;
    /**
     * Layout: entry 0 is the current skill's info picture, entries 1–3 are star images and entries
     * 4–12 are a0–a8. drawInfo uses entry 3 for the level markers, entries 4–8 for the five info
     * values and entries 9–12 for the four stat costs.
     */
    static Bitmap[] infoImages = new Bitmap[13];
    /**
     * Cache key of the skill whose data is held in infoImages[0] and infoValues, computed as
     * skillId + (level << 8). For example, skill 5 at level 2 gives 517. The starting value of -1
     * never matches a key, so the first draw always loads.
     */
    static int loadedIndex = -1;
    /**
     * The five numbers shown in the info panel; drawInfo draws only the positive ones.
     */
    static int[] infoValues = new int[5];
    TickTimer timer;
    int skillId;
    /**
     * Passed as the effect value for kinds 3 and 7, and used as an index into battle.unitCount by
     * some kind 5/6 skills.
     */
    int slot;
    int level;
    int kind;
    /**
     * Kinds 3 and 4 auto-target the opposite side, 1 - side. Some kind 5/6 skills add side to a
     * unit count.
     */
    int side;
    int magicId;
    /**
     * Masked to 16 bits so that a stored 0xFFFF reads as 65535 rather than -1.
     */
    int duration;
    /**
     * Entries 0–3 are stat costs checked against stats[0..3]. A positive entry 4 replaces them
     * with a single score cost.
     */
    byte[] costs;
    String skillName;
    Sprite effect;
    String description;
    Bitmap icon;

    /**
     * A negative skillId makes an empty skill with id -1 and loads nothing. Otherwise the id keeps
     * only its low 8 bits (300 becomes 44), and the level is clamped to 0–4.
     */
    Skill(int skillId, int level) {
        this.costs = new byte[5];
        if (skillId >= 0) {
            if (skillData == null) {
                skillData = new DataFile("skill");
            }

            this.skillId = skillId & 255;
            if (level < 0) {
                level = 0;
            } else if (level > 4) {
                level = 4;
            }

            this.level = level;
            // The read order must follow the record layout: name, icon index, one skipped byte,
            // duration, kind, five costs, magic id, description.
            skillData.loadRecord(this.skillId);
            this.skillName = skillData.readString();
            byte iconIndex = skillData.readByte();
            skillData.readByte();
            this.duration = 65535 & skillData.readShort();
            this.kind = skillData.readByte();
            this.icon = GameCanvas.loadBitmap("img/skill/" + iconIndex + ".png");
            this.costs[0] = skillData.readByte();
            this.costs[1] = skillData.readByte();
            this.costs[2] = skillData.readByte();
            this.costs[3] = skillData.readByte();
            this.costs[4] = skillData.readByte();
            this.magicId = skillData.readByte();
            this.description = skillData.readString();
            // The shared cost icons are loaded only on the first construction.
            if (infoIcons == null) {
                infoIcons = new Bitmap[6];

                for (int i = 0; i < 6; ++i) {
                    if (i == 5) {
                        infoIcons[i] = GameCanvas.loadBitmap("img/ui/ui14.png");
                    } else {
                        infoIcons[i] = GameCanvas.loadBitmap("img/ui/ui" + i + ".png");
                    }
                }
            }
        } else {
            this.skillId = -1;
        }

    }

    /**
     * A magic record starts with a short code and a target-kind byte, followed by one short per
     * level. Level n skips n shorts and returns the next one, so level 2 returns the third value.
     */
    private static int getMagicValue(int magicId, int level) {
        if (magicData == null) {
            magicData = new DataFile("magic");
        }

        magicData.loadRecord(magicId);
        magicData.readShort();
        magicData.readByte();

        for (int i = 0; i < level; ++i) {
            magicData.readShort();
        }

        return magicData.readShort();
    }

    /**
     * Reads only the name, which is the first field of a skill record. This moves the shared
     * skillData cursor.
     */
    static String getSkillName(int skillId) {
        if (skillData == null) {
            skillData = new DataFile("skill");
        }

        skillData.loadRecord(skillId);
        return skillData.readString();
    }

    /**
     * Returns the record's leading short. Values up to 99 come back unchanged, and larger ones are
     * packed; for example, 305 becomes 196613, which is (3 << 16) + 5.
     */
    private static int getMagicCode(int magicId) {
        if (magicData == null) {
            magicData = new DataFile("magic");
        }

        magicData.loadRecord(magicId);
        int code = magicData.readShort();
        if (code > 99) {
            // hundreds move into the high 16 bits, the rest stays in the low bits
            code = (code / 100 << 16) + code % 100;
        }

        return code;
    }

    /**
     * Kinds 0 and 1, the two unit-spawning kinds in useOn, get a sprite for the magic id. Every
     * other kind leaves effect null.
     */
    final void loadEffect() {
        this.effect = null;
        switch (this.kind) {
            case 0:
            case 1:
                this.effect = Unit.loadSprite(this.magicId);
        }

    }

    /**
     * Rebuilds the shared picture and values only when the cache key differs from this skill's
     * key. It then draws the name, the level markers, the wrapped description, the positive values
     * and the stat costs relative to (x, y). Because the cache is static, two skills drawn in turn
     * reload each time.
     */
    final void drawInfo(GameCanvas canvas, int x, int y, boolean selected) {
        int i = 0;
        int shown;
        if (loadedIndex != this.skillId + (this.level << 8)) {
            // The star and a0–a8 images are loaded once, on the first draw of any skill.
            if (infoImages[1] == null) {
                for (shown = 0; shown < 9; ++shown) {
                    infoImages[shown + 4] = GameCanvas.loadBitmap("img/skill/info/a" + shown + ".png");
                }

                for (shown = 0; shown < 3; ++shown) {
                    infoImages[shown + 1] = GameCanvas.loadBitmap("img/skill/info/star" + shown + ".png");
                }
            }

            shown = this.skillId;
            if (skillData == null) {
                skillData = new DataFile("skill");
            }

            skillData.loadRecord(shown);
            // Skips the name and the icon byte, so the next byte, the one the constructor skips,
            // names the info picture.
            skillData.readString();
            skillData.readByte();
            infoImages[0] = GameCanvas.loadBitmap("img/skill/info/" + skillData.readByte() + ".png");

            // Cleared so that values left over from the previous cached skill do not show.
            for (i = 0; i < 5; ++i) {
                infoValues[i] = 0;
            }

            // Kinds 0 and 1 fill slots 0 and 1 from Unit lookups for this magic id and level. A
            // positive third lookup is treated as an ability id plus one; a type-3 ability of that
            // id puts its value into slot 2 (param1 0), slot 3 (param1 1) or, negated, slot 4
            // (param1 2 or 3).
            if (this.kind < 2) {
                infoValues[0] = Unit.readShortAt(this.magicId, this.level);
                infoValues[1] = Unit.readUnitValue(this.magicId, this.level);
                i = Unit.readDefense(this.magicId, this.level);
                if (i > 0) {
                    shown = i - 1;
                    int level = this.level;
                    Ability ability = new Ability(shown);
                    if (ability.type == 3) {
                        switch (ability.param1) {
                            case 0:
                                infoValues[2] = ability.value;
                                break;
                            case 1:
                                infoValues[3] = ability.value;
                                break;
                            case 2:
                                infoValues[4] = -ability.value;
                                break;
                            case 3:
                                infoValues[4] = -ability.value;
                        }
                    }
                }
            } else if (this.kind < 9) {
                // Kinds 2 to 8 show the per-level magic value. A negative value such as -30
                // appears as 30 in slot 4; any other value goes to slot 3.
                shown = getMagicValue(this.magicId, this.level);
                if (shown < 0) {
                    infoValues[4] = -shown;
                } else {
                    infoValues[3] = shown;
                }
            }

            loadedIndex = this.skillId + (this.level << 8);
        }

        canvas.drawBitmapAt(infoImages[0], x + 24, y + 49);
        GameCanvas.setColor(-1);
        GameCanvas.setTextSize(24.0F);
        canvas.drawString(this.skillName, x + 20, y + 14);
        GameCanvas.setTextSize(20.0F);

        // Draws level + 1 markers on an elliptical arc around (x+60, y+72), with radius 62 across
        // and 55 down, at angles i*0.4 - 0.8 radians. The first marker lands near (x+15, y+110).
        for (i = 0; i < this.level + 1; ++i) {
            canvas.drawBitmapAt(infoImages[3], (int) ((double) (x + 60) + Math.sin((double) i * 0.4D - 0.8D) * 62.0D), (int) ((double) (y + 72) + Math.cos((double) i * 0.4D - 0.8D) * 55.0D));
            // When selected, the marker for the current level is drawn a second time with a tint.
            if (selected && i == this.level) {
                canvas.drawBitmapTinted(infoImages[3], (int) ((double) (x + 60) + Math.sin((double) i * 0.4D - 0.8D) * 62.0D), (int) ((double) (y + 72) + Math.cos((double) i * 0.4D - 0.8D) * 55.0D), -1996554240);
            }
        }

        // The description is wrapped to a width of 260, and lines are drawn 28 pixels apart
        // starting at y+168.
        String[] lines = GameCanvas.wrapText(this.description, 260);

        for (i = 0; i < lines.length; ++i) {
            canvas.drawString(lines[i], x + 30, y + 168 + i * 28);
        }

        shown = 0;
        if (selected) {
            GameCanvas.setColor(16733525);
        }

        // Each positive value takes the next 108-pixel column, so gaps close up. Values in slots 1
        // and 3 are drawn at x+104 and x+212.
        for (i = 0; i < 5; ++i) {
            if (infoValues[i] > 0) {
                canvas.drawBitmapAt(infoImages[i + 4], x + 104 + shown, y + 57);
                canvas.drawString("" + infoValues[i], shown + (x + 152), y + 67);
                shown += 108;
            }
        }

        GameCanvas.setColor(-1);
        shown = 0;

        // Only the four stat costs are drawn, at 60-pixel steps; a score cost in costs[4] does not
        // appear in this panel.
        for (i = 0; i < 4; ++i) {
            if (this.costs[i] > 0) {
                canvas.drawBitmapAt(infoImages[i + 9], shown * 60 + x + 143, y + 100);
                canvas.drawString("" + this.costs[i], shown * 60 + x + 176, y + 110);
                ++shown;
            }
        }

    }

    /**
     * With stats null, the icon is drawn plainly. Otherwise an unaffordable skill is drawn at
     * alpha 70. An affordable skill whose timer reports 0 ticks draws a faint icon and then the
     * full icon clipped to a height of elapsed*68/scale, so the card fills from the top; at half
     * of scale it is 34 pixels tall.
     */
    final void drawCard(GameCanvas canvas, int x, int y, int[] stats) {
        if (stats != null) {
            if (this.canAfford(stats)) {
                if (this.timer != null && this.timer.getTicks() == 0) {
                    canvas.drawBitmapAlpha(this.icon, x, y, 70);
                    canvas.saveClip();
                    canvas.setClipRect(x, y, 100, this.timer.getElapsed() * 68 / this.timer.scale);
                    canvas.drawBitmapAt(this.icon, x, y);
                    canvas.restoreClip();
                } else {
                    canvas.drawBitmapAt(this.icon, x, y);
                }
            } else {
                canvas.drawBitmapAlpha(this.icon, x, y, 70);
            }
        } else {
            canvas.drawBitmapAt(this.icon, x, y);
        }

        int i;
        // Without a score cost, each positive stat cost gets an icon and a number at 26-pixel
        // steps. With a score cost, one score icon and that cost are drawn instead.
        if (this.costs[4] == 0) {
            i = 0;

            for (int costIndex = 0; costIndex < 4; ++costIndex) {
                if (this.costs[costIndex] > 0) {
                    canvas.drawBitmapAt(infoIcons[costIndex + 1], i * 26 + x, y + 42);
                    MainView.textLabels[0].draw(canvas, this.costs[costIndex], i * 26 + x + 7, y + 45);
                    ++i;
                }
            }
        } else {
            canvas.drawBitmapAt(infoIcons[5], x, y + 42);
            MainView.textLabels[0].draw(canvas, this.costs[4], x + 26, y + 50);
        }

    }

    /**
     * Returns false without acting while a timer exists and its getTicks() is 0, the same state in
     * which drawCard shows a filling icon. Otherwise it acts by kind. true means the request was
     * handled, but some branches restart the cooldown only when an effect entry was obtained, and
     * kind 0 returns true even if no unit spawned.
     */
    final boolean useOn(Battle battle, int playerId, int lane, int position, int targetId) {
        boolean result = false;
        if (this.timer == null || this.timer.getTicks() != 0) {
            cast:
            switch (this.kind) {
                case 0:
                    if (lane >= 0 && lane < battle.laneCount) {
                        // Spawns a unit in the lane with this skill's sprite and shows effect 2
                        // where it stands.
                        Unit unit = battle.unitManager.spawnUnit(this.effect, this.magicId, lane, playerId, this.level);
                        if (unit != null) {
                            Point pos = battle.unitManager.positionOf(unit);
                            battle.effectsLayer.acquireEffect(2, pos.posX, pos.posY, -1);
                        }

                        this.resetTimer();
                        // Only player 1's casts are counted. Skill 9 is activated when the count
                        // equals 300 after this step.
                        if (playerId == 1) {
                            ++battle.lastAction;
                        }

                        if (battle.lastAction == 300) {
                            MainView.skillManager.activateSkill(9);
                        }

                        result = true;
                    }
                    break;
                case 1:
                    // The position must be in 0–219, but the lane is checked only for being
                    // non-negative. Except for skill 47, player 1 may place only at 120 or more
                    // and player 0 only at 100 or less.
                    if (lane >= 0 && position >= 0 && position < 220) {
                        if (this.skillId != 47) {
                            if (playerId == 1) {
                                if (position < 120) {
                                    break cast;
                                }
                            } else if (playerId == 0 && position > 100) {
                                break cast;
                            }
                        }

                        // snap to the centre of the 20-wide row
                        int row = position / 20 * 20 + 10;

                        // Refuses if any unit with a non-zero summonFlag already occupies that row
                        // with a playerIndex equal to the lane.
                        for (int i = 0; i < battle.unitManager.units.size(); ++i) {
                            Unit other = battle.unitManager.unitAt(i);
                            if (other != null && other.summonFlag != 0 && other.progress == row && other.playerIndex == lane) {
                                break cast;
                            }
                        }

                        Unit unit = battle.unitManager.spawnUnit(this.effect, this.magicId, lane, playerId, this.level);
                        if (unit != null) {
                            unit.progress = row;
                            Point pos = battle.unitManager.positionOf(unit);
                            battle.effectsLayer.acquireEffect(2, pos.posX, pos.posY, -1);
                            // Units placed by skill 47 are moved to lane 2.
                            if (this.skillId == 47) {
                                unit.lane = 2;
                            }
                        }

                        this.resetTimer();
                        result = true;
                    }
                    break;
                case 2:
                    if (lane >= 0 && lane < battle.laneCount) {
                        int magicIndex = this.magicId;
                        if (magicData == null) {
                            magicData = new DataFile("magic");
                        }

                        // Reads the target-kind byte that follows the record's code.
                        magicData.loadRecord(magicIndex);
                        magicData.readShort();
                        byte targetKind = magicData.readByte();
                        // Kinds 4 and 5 place the effect 150 left of and 100 below the lane
                        // position, with extra set to playerId - 1 or to playerId. Kind 3 uses the
                        // lane position itself, with extra set to the lane.
                        if (targetKind == 4) {
                            if (lane >= 0 && lane < battle.laneCount) {
                                int code = getMagicCode(this.magicId);
                                int effectX = battle.lanes[lane].position.posX - 150;
                                int effectY = battle.lanes[lane].position.posY + 100;
                                int value = getMagicValue(this.magicId, this.level);
                                battle.effectsLayer.acquireEffect(code, effectX, effectY, value).extra = playerId - 1;
                                this.resetTimer();
                                result = true;
                            }
                            break;
                        }

                        if (targetKind == 5) {
                            if (lane >= 0 && lane < battle.laneCount) {
                                int code = getMagicCode(this.magicId);
                                int effectX = battle.lanes[lane].position.posX - 150;
                                int effectY = battle.lanes[lane].position.posY + 100;
                                int value = getMagicValue(this.magicId, this.level);
                                battle.effectsLayer.acquireEffect(code, effectX, effectY, value).extra = playerId;
                                this.resetTimer();
                                result = true;
                            }
                            break;
                        }

                        if (targetKind == 3) {
                            if (lane >= 0 && lane < battle.laneCount) {
                                int code = getMagicCode(this.magicId);
                                int effectX = battle.lanes[lane].position.posX;
                                int effectY = battle.lanes[lane].position.posY;
                                int value = getMagicValue(this.magicId, this.level);
                                battle.effectsLayer.acquireEffect(code, effectX, effectY, value).extra = lane;
                                this.resetTimer();
                                result = true;
                            }
                            break;
                        }

                        int serial;
                        // Target kind 0 picks the front unit of the other side, 1 - playerId.
                        // Kinds 1 and 2 pick the caster's own front unit, and any other kind finds
                        // nothing, so the cast ends with false.
                        if (targetKind == 0) {
                            serial = battle.unitManager.findFrontSerial(lane, 1 - playerId, false);
                        } else if (targetKind != 1 && targetKind != 2) {
                            serial = -1;
                        } else {
                            serial = battle.unitManager.findFrontSerial(lane, playerId, true);
                        }

                        if (serial < 0) {
                            break;
                        }

                        Unit unit = battle.unitManager.findBySerial(serial);
                        // A unit that already has an effect sprite is skipped. Otherwise HP is
                        // halved, and the magic value is added to attack and taken from maxAttack,
                        // each read separately from the magic file.
                        if (targetKind == 2) {
                            if (unit.effectSprite != null) {
                                break;
                            }

                            Point pos = battle.unitManager.positionOf(unit);
                            unit.hp /= 2;
                            unit.attackPower += getMagicValue(this.magicId, this.level);
                            unit.maxAttack -= getMagicValue(this.magicId, this.level);
                            // An idle unit gets a new action timer with the new maxAttack,
                            // advanced by its progress from the caster's side. For player 1 at
                            // progress 70 it seeks 150.
                            if (unit.state == 0) {
                                unit.actionTimer = new TickTimer(unit.maxAttack);
                                if (playerId == 1) {
                                    unit.actionTimer.seek(220 - unit.progress);
                                } else {
                                    unit.actionTimer.seek(unit.progress);
                                }
                            }

                            unit.effectSprite = new Sprite("eff/6");
                            unit.effectSprite.setLoop(true);
                            this.resetTimer();
                        } else {
                            Point pos = battle.unitManager.positionOf(unit);
                            int code = getMagicCode(this.magicId);
                            int value = getMagicValue(this.magicId, this.level);
                            // extra stores serial + 1, so serial 0 is stored as 1. The cooldown
                            // restarts only if an entry was acquired.
                            EffectEntry entry = battle.effectsLayer.acquireEffect(code, pos.posX, pos.posY, value);
                            if (entry != null) {
                                entry.extra = unit.serial + 1;
                                this.resetTimer();
                            }
                        }

                        result = true;
                    }
                    break;
                case 3: {
                    // Negative targets place the effect at the base point for -1 and at the spawn
                    // position for any other negative, with slot as the value and the target in
                    // extra.
                    if (targetId < 0) {
                        EffectEntry entry;
                        if (targetId == -1) {
                            entry = battle.effectsLayer.acquireEffect(this.magicId, battle.basePoint.posX, battle.basePoint.posY, this.slot);
                        } else {
                            entry = battle.effectsLayer.acquireEffect(this.magicId, battle.spawnPos.posX, battle.spawnPos.posY, this.slot);
                        }

                        if (entry != null) {
                            entry.extra = targetId;
                            this.resetTimer();
                        }

                        result = true;
                    } else if (targetId > 0 || playerId == 0 && targetId == 0) {
                        // Shuffles the lanes and tries each one in turn for the opposing front
                        // unit. findFrontSerial's -1 becomes 0, so a positive targetId means a
                        // unit was found and the loop stops.
                        if (playerId == 0) {
                            battle.shuffleLanes();
                            targetId = 0;

                            for (int i = 0; i < battle.laneCount; ++i) {
                                targetId = battle.unitManager.findFrontSerial(battle.nextLane(), 1 - this.side, true) + 1;
                                if (targetId > 0) {
                                    break;
                                }
                            }
                        }

                        Unit unit = battle.unitManager.findBySerial(targetId - 1);
                        if (unit != null) {
                            Point pos = battle.unitManager.positionOf(unit);
                            EffectEntry entry = battle.effectsLayer.acquireEffect(this.magicId, pos.posX, pos.posY, this.slot);
                            if (entry != null) {
                                entry.extra = targetId;
                                // Skill 30 adds a second effect 5 with value -slot: at the base
                                // point for player 0 and at the spawn position otherwise, with
                                // extra set to -playerId - 1.
                                if (this.skillId == 30) {
                                    EffectEntry returnEntry;
                                    if (playerId == 0) {
                                        returnEntry = battle.effectsLayer.acquireEffect(5, battle.basePoint.posX, battle.basePoint.posY, -this.slot);
                                    } else {
                                        returnEntry = battle.effectsLayer.acquireEffect(5, battle.spawnPos.posX, battle.spawnPos.posY, -this.slot);
                                    }

                                    if (returnEntry != null) {
                                        returnEntry.extra = -playerId - 1;
                                    }
                                }

                                this.resetTimer();
                            }

                            result = true;
                        }
                    }
                    break;
                }
                case 4: {
                    // Only player 0 may cast without a positive target.
                    if (targetId <= 0 && playerId != 0) {
                        break;
                    }

                    if (playerId == 0) {
                        battle.shuffleLanes();
                        targetId = 0;

                        for (int i = 0; i < battle.laneCount; ++i) {
                            targetId = battle.unitManager.findFrontSerial(battle.nextLane(), 1 - this.side, true) + 1;
                            if (targetId > 0) {
                                break;
                            }
                        }
                    }

                    Unit unit = battle.unitManager.findBySerial(targetId - 1);
                    // No effect is created here. The cast succeeds only on a unit with no effect
                    // sprite whose skill field is null or has a param1 other than 5.
                    if (unit != null && unit.effectSprite == null && (unit.skill == null || unit.skill.param1 != 5)) {
                        this.resetTimer();
                        result = true;
                    }
                    break;
                }
                case 5:
                case 6:
                    if (lane >= 0 && lane < battle.laneCount) {
                        // Skills 25 and 37 aim midway between the spawn position and the base
                        // point, offset by (80, 20); for spawn x 100 and base x 500 the effect
                        // lands at x 380. The listed ids play a sound, add side to unitCount[slot]
                        // and show an effect at x = slot*37 + 13. Every other skill aims 80 left
                        // of and 50 below the lane.
                        if (this.skillId != 25 && this.skillId != 37) {
                            if (this.skillId != 31 && this.skillId != 32 && this.skillId != 33 && this.skillId != 39 && this.skillId != 40 && this.skillId != 41 && this.skillId != 43 && this.skillId != 44 && this.skillId != 45 && this.skillId != 46) {
                                int code = getMagicCode(this.magicId);
                                int effectX = battle.lanes[lane].position.posX - 80;
                                int effectY = battle.lanes[lane].position.posY + 50;
                                int value = getMagicValue(this.magicId, this.level);
                                // extra packs the player into the high 16 bits and the lane into
                                // the low bits, so player 1 in lane 2 gives 65538.
                                battle.effectsLayer.acquireEffect(code, effectX, effectY, value).extra = (playerId << 16) + lane;
                            } else {
                                SoundPlayer.playEffect(6);
                                battle.unitCount[this.slot] += this.side;
                                battle.effectsLayer.acquireEffect(65545, this.slot * 37 + 13, 15, -1);
                            }
                        } else {
                            int code = getMagicCode(this.magicId);
                            int effectX = battle.spawnPos.posX + (battle.basePoint.posX - battle.spawnPos.posX >> 1) + 80;
                            int effectY = battle.spawnPos.posY + (battle.basePoint.posY - battle.spawnPos.posY >> 1) + 20;
                            int value = getMagicValue(this.magicId, this.level);
                            battle.effectsLayer.acquireEffect(code, effectX, effectY, value).extra = playerId;
                        }

                        this.resetTimer();
                        result = true;
                    }
                    break;
                case 7:
                    if (lane >= 0 && position >= 0) {
                        // Snaps to the centre of a 20-pixel row, anchors 18 pixels right of the
                        // lane point, and packs the row index with the lane. Position 57 in lane 1
                        // gives row 50 and extra 2 + 256 = 258.
                        int row = position / 20 * 20 + 10;
                        Point pos = battle.laneAnchor(lane, row);
                        EffectEntry entry = battle.effectsLayer.acquireEffect(this.magicId, pos.posX + 18, pos.posY, this.slot);
                        if (entry != null) {
                            entry.extra = row / 20 + (lane << 8);
                            this.resetTimer();
                        }

                        result = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Without a score cost, each of stats[0..3] must reach its cost. With a score cost, the
     * current score must reach costs[4]. This uses the same test on costs[4] as pay, so both
     * always take the same branch.
     */
    final boolean canAfford(int[] stats) {
        boolean ret = false;
        if (this.costs[4] <= 0) {
            for (int i = 0; i < 4; ++i) {
                if (stats[i] < this.costs[i]) {
                    return ret;
                }
            }
        } else {
            MainView view = GameObject.mainView;
            if (MainView.getScore() < this.costs[4]) {
                return ret;
            }
        }

        return true;
    }

    /**
     * Creates the cooldown timer with the skill's duration on first use; later calls reset the
     * existing timer.
     */
    final void resetTimer() {
        if (this.timer == null) {
            this.timer = new TickTimer(this.duration);
        } else {
            this.timer.reset();
        }

    }

    /**
     * Deducts a positive score cost through addScore, or otherwise subtracts the four stat costs
     * from stats in place. It checks nothing itself, so the stats can drop below zero unless
     * canAfford passed first.
     */
    final void pay(int[] stats) {
        if (this.costs[4] > 0) {
            MainView.addScore(-this.costs[4]);
        } else {
            for (int i = 0; i < 4; ++i) {
                stats[i] -= this.costs[i];
            }
        }

    }

}
