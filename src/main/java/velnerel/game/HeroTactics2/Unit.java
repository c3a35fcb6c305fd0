/*
 * Models one battlefield unit whose stats come from a record of the shared "mob" DataFile and
 * whose behaviour is a small integer state machine. The constructor reads the record, applies the
 * aura bonuses reported by battle.unitManager and enters state 5. updateAndDraw then runs once per
 * frame: it reads actionTimer to move the unit, hit the opposing pools or fire skills, and calls
 * setState, which replaces the timer and picks the sprite animation. The static battle field must
 * be set, as UnitManager's constructor does, before any unit is built or drawn, and all units
 * share mobReader's read position.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.Point;
import velnerel.core.SoundPlayer;
import velnerel.core.Sprite;
import velnerel.core.TickTimer;

public final class Unit {
    /**
     * One shared cursor: every load or read moves it, so the constructor and the static helpers
     * must not interleave their reads.
     */
    static DataFile mobReader = new DataFile("mob");
    /**
     * Set by UnitManager's constructor; the constructor, updateAndDraw and setState all read it.
     */
    static Battle battle;
    /**
     * Length of the timer that setState(1) starts; nothing in this class assigns it.
     */
    static int defaultAttackTicks;
    /**
     * Length of the state-4 timer, used both on entering that state and when updateAndDraw
     * recreates a missing timer.
     */
    static int defaultCastTicks;
    /**
     * Attack as read from the record, before aura bonuses; UnitManager.spawnUnit scales later
     * attack auras from it.
     */
    int attackGrowth;
    /**
     * Subtracted from battle.resources[0] or battle.manaPool[0] on each state-4 hit; a param1 8
     * skill lowers it by one per hit, never below zero.
     */
    int attackPower;
    /**
     * Timer length from the record, scaled by the lane's spdArr percentage; maxAttack auras add
     * percentages of this value.
     */
    int baseAttack;
    int baseDefense;
    /**
     * When true the sprite alpha pulses every frame instead of being reset to 0.
     */
    boolean blinking;
    /**
     * Per-state timer: setState drops it and usually creates a new one, and it stays null while
     * the unit is dying.
     */
    TickTimer actionTimer;
    Ability skill;
    Sprite effectSprite;
    boolean fastMove;
    /**
     * Positive values lift and bob the sprite; the param1 6 healing pulse skips units that have
     * stacks.
     */
    int guardStacks;
    int hp;
    int hpGrowth;
    boolean locked;
    /**
     * Lane 1 walks and hits differently from every other lane; lanes above 1 borrow lane 0's
     * animations in setState.
     */
    int lane;
    int maxAttack;
    int maxHp;
    /**
     * Copy of attackPower, refreshed while alive in states 0 and 3 and when entering state 3 with
     * hp left.
     */
    int shownAttack;
    int playerIndex;
    int unitType;
    /**
     * Holds -1 only until the constructor's setState(5); afterwards it is one of the states 0 to 6
     * that updateAndDraw and setState handle.
     */
    int state;
    /**
     * Position along the lane: lane 0 starts at 0 and rises toward 210, lane 1 starts at 220 and
     * falls toward 10; positionOf and UnitComparator read it.
     */
    int progress;
    /**
     * Assigned by UnitManager.spawnUnit from its running counter.
     */
    int serial;
    int spawnOrder;
    Sprite sprite;
    /**
     * Non-zero units return to state 3 instead of 0 after fading in or healing, get no rally guard
     * stack and are left out of per-lane counts.
     */
    int summonFlag;
    int defense;

    Unit(int unitType, int playerIndex, int lane, Sprite parent, int level) {
        // Record layout as read below: sprite id, five attack/hp short pairs indexed by level,
        // summon flag, move type and skill id bytes, then timer and defense shorts; level must lie
        // in 0 to 4 for the reads to stay aligned.
        mobReader.loadRecord(unitType);
        short spriteId = mobReader.readShort();
        this.unitType = unitType;
        this.playerIndex = playerIndex;
        this.lane = lane;
        this.state = -1;
        // Lane 0 starts at progress 0 and lane 1 at 220, the two ends of the path.
        this.progress = this.lane * 220;
        this.blinking = false;
        this.locked = false;
        this.sprite = new Sprite("mob/" + spriteId, parent);
        // skip the attack/hp pairs of the lower levels
        for (int i = 0; i < level; i++) {
            mobReader.readShort();
            mobReader.readShort();
        }
        this.attackPower = mobReader.readShort();
        this.shownAttack = this.attackPower;
        this.attackGrowth = this.attackPower;
        this.maxHp = mobReader.readShort();
        this.hp = this.maxHp;
        this.hpGrowth = this.maxHp;
        // Skips the remaining pairs so the later reads stay aligned: at level 2 the first loop
        // skips two pairs, one pair is read and this loop skips two more, five in all.
        for (int i = 0; i < 4 - level; i++) {
            mobReader.readShort();
            mobReader.readShort();
        }
        this.summonFlag = mobReader.readByte();
        byte moveType = mobReader.readByte();
        this.guardStacks = 0;
        this.fastMove = false;
        if (moveType == 1) {
            this.guardStacks = 1;
        } else if (moveType == 2) {
            this.fastMove = true;
        }
        byte skillId = mobReader.readByte();
        // Integer percentage scaling: a record value of 300 with spdArr 20 gives 300 * 120 / 100 =
        // 360.
        this.baseAttack = mobReader.readShort() * (battle.lanes[this.playerIndex].spdArr[this.lane] + 100) / 100;
        this.maxAttack = this.baseAttack;
        this.defense = mobReader.readShort();
        this.baseDefense = this.defense;
        // Only non-negative player indexes pick up aura bonuses from units already on the field.
        if (this.playerIndex >= 0) {
            this.attackPower = battle.unitManager.sumAttackBonus(this.attackPower, this.playerIndex, this.lane);
            this.maxHp = battle.unitManager.sumHpBonus(this.maxHp, this.playerIndex, this.lane);
            this.shownAttack = this.attackPower;
            this.hp = this.maxHp;
            // A rally aura on the same lane gives a non-summoned unit one more guard stack, on top
            // of the one a move type of 1 gives.
            if (battle.unitManager.hasRallyBuff(this.playerIndex, this.lane) && this.summonFlag == 0) {
                this.guardStacks++;
            }
            this.maxAttack = battle.unitManager.sumMaxAttackBonus(this.maxAttack, this.playerIndex, this.lane);
            this.defense = battle.unitManager.scaleDefense(this.defense, this.playerIndex, this.lane);
        }
        if (skillId > 0) {
            // The ability index shifts with level, so skill id 3 at level 2 uses ability 4.
            this.skill = new Ability(this, skillId - 1 + level);
        }
        // Starts the fade-in, which creates a two-tick timer and sets alpha 1.
        setState(5);
    }

    /**
     * Builds a parentless sprite from the record's first short without creating a unit.
     */
    static Sprite loadSprite(int record) {
        mobReader.loadRecord(record);
        return new Sprite("mob/" + mobReader.readShort());
    }

    /**
     * Skips the sprite id, the level-0 attack and two shorts per level, so it returns the hp of
     * that level; at level 1 it passes four shorts and returns the fifth.
     */
    static int readShortAt(int record, int level) {
        mobReader.loadRecord(record);
        mobReader.readShort();
        mobReader.readShort();
        for (int i = 0; i < level * 2; i++) {
            mobReader.readShort();
        }
        return mobReader.readShort();
    }

    /**
     * Skips the eleven shorts and the summon flag and move type bytes, then returns the skill id
     * byte plus offset.
     */
    static int readDefense(int record, int offset) {
        mobReader.loadRecord(record);
        for (int i = 0; i < 11; i++) {
            mobReader.readShort();
        }
        mobReader.readByte();
        mobReader.readByte();
        return mobReader.readByte() + offset;
    }

    /**
     * Skips the sprite id and two shorts per level, returning that level's attack; level 0 returns
     * the first value after the id.
     */
    static int readUnitValue(int record, int level) {
        mobReader.loadRecord(record);
        mobReader.readShort();
        for (int i = 0; i < level * 2; i++) {
            mobReader.readShort();
        }
        return mobReader.readShort();
    }

    /**
     * Runs one frame: advances the state from actionTimer and hp, then draws the sprite at x, y.
     * Returns true only in state 2, when the sprite's drawAt returns true.
     */
    final boolean updateAndDraw(GameCanvas gameCanvas, int x, int y) {
        // Every state but 5 resets alpha to 0 each frame unless blinking; state 5 sets its own
        // alpha further down.
        if (this.blinking) {
            this.sprite.setAlpha(TickTimer.oscillate(1, 255, 1, null));
        } else if (this.state != 5) {
            this.sprite.setAlpha(0);
        }
        // State 3 never moves; it only waits to die and keeps shownAttack current.
        if (this.state == 3) {
            if (this.hp <= 0) {
                setState(2);
            }
            this.shownAttack = this.attackPower;
        } else {
            if (this.state == 0) {
                if (this.hp <= 0) {
                    setState(2);
                } else if (this.actionTimer != null) {
                    // Lane 1 walks downward: progress is 220 minus the elapsed ticks, so after 100
                    // ticks it sits at 120.
                    if (this.lane == 1) {
                        this.progress = 220 - this.actionTimer.getTicks();
                        // At the end of the walk, modes 0 and above 3 switch to the attacking
                        // state 4; modes 1 to 3 rewind the timer to 0, putting the unit back at
                        // 220 to walk again.
                        if (this.progress < 10) {
                            this.progress = 10;
                            if (battle.mode == 0 || battle.mode > 3) {
                                setState(4);
                            } else {
                                this.actionTimer.seek(0);
                            }
                        } else if (this.progress > 100 && this.progress < 120 && battle.lanes[this.playerIndex].flag != 1) {
                            battle.lanes[this.playerIndex].flag = 1;
                            if (battle.lanes[this.playerIndex].timer != null) {
                                battle.lanes[this.playerIndex].timer.reset();
                            } else {
                                battle.lanes[this.playerIndex].timer = new TickTimer(Battle.cooldownTicks);
                                // Timers created while battle.script.finished is set start paused,
                                // the same rule used for every new timer below.
                                if (battle.script.finished) {
                                    battle.lanes[this.playerIndex].timer.pause();
                                }
                            }
                        }
                    } else {
                        // Lane 0 mirrors lane 1: progress equals the elapsed ticks, capped at 210,
                        // where the unit always switches to state 4 whatever the mode.
                        this.progress = this.actionTimer.getTicks();
                        if (this.progress > 210) {
                            this.progress = 210;
                            setState(4);
                        } else if (this.progress > 100 && this.progress < 120 && battle.lanes[this.playerIndex].flag != 0) {
                            battle.lanes[this.playerIndex].flag = 0;
                            if (battle.lanes[this.playerIndex].timer != null) {
                                battle.lanes[this.playerIndex].timer.reset();
                            } else {
                                battle.lanes[this.playerIndex].timer = new TickTimer(Battle.cooldownTicks);
                                if (battle.script.finished) {
                                    battle.lanes[this.playerIndex].timer.pause();
                                }
                            }
                        }
                    }
                } else {
                    // A missing timer is recreated from maxAttack, and progress is read from it on
                    // the next frame.
                    this.actionTimer = new TickTimer(this.maxAttack);
                    if (battle.script.finished) {
                        this.actionTimer.pause();
                    }
                }
                if (this.hp > 0) {
                    this.shownAttack = this.attackPower;
                }
            } else if (this.state == 6) {
                if (this.actionTimer != null) {
                    if (this.actionTimer.getTicks() > 0) {
                        if (this.hp <= 0) {
                            setState(2);
                        } else {
                            if (this.summonFlag != 0) {
                                setState(3);
                            } else {
                                setState(0);
                            }
                            if (this.skill != null && this.skill.type == 0 && this.skill.param1 == 6) {
                                for (int i = 0; i < 30; i++) {
                                    Unit unitAt = battle.unitManager.unitAt(i);
                                    if (unitAt != null && unitAt.playerIndex == this.playerIndex && unitAt.guardStacks <= 0 && unitAt.lane != this.lane) {
                                        unitAt.hp += this.skill.value;
                                        Point positionOf = battle.unitManager.positionOf(unitAt);
                                        battle.effectsLayer.acquireEffect(100, positionOf.posX - 19, positionOf.posY - 20, this.skill.value);
                                        if (unitAt.hp <= 0) {
                                            unitAt.setState(2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A missing state-6 timer is rebuilt with length 900, not the 800 that
                    // setState(6) uses.
                    this.actionTimer = new TickTimer(900);
                    if (battle.script.finished) {
                        this.actionTimer.pause();
                    }
                }
            } else {
                // States 1 and 2 have no per-frame logic in this block.
                if (this.state != 1) {
                    if (this.state == 4) {
                        if (this.hp <= 0) {
                            setState(2);
                        } else if (this.actionTimer != null) {
                            // On each advance, a lane 1 unit restarts battle.frameCounter and any
                            // other unit restarts battle.flashTimer, each only when its masked
                            // bits do not already read 256.
                            if (this.actionTimer.advance()) {
                                if (this.lane == 1) {
                                    if ((battle.frameCounter & 3840) != 256) {
                                        battle.frameCounter = 256;
                                    }
                                } else if ((battle.flashTimer & 3840) != 256) {
                                    battle.flashTimer = 256;
                                }
                            }
                            // Each hit resets the timer and subtracts attackPower from
                            // resources[0] on lane 1 or manaPool[0] otherwise, then shows the
                            // negative amount as effect 100 at the matching base point.
                            if (this.actionTimer.getTicks() > 0) {
                                this.actionTimer.reset();
                                if (this.lane == 1) {
                                    battle.resources[0] = battle.resources[0] - this.attackPower;
                                } else {
                                    battle.manaPool[0] = battle.manaPool[0] - this.attackPower;
                                }
                                if (this.lane == 1) {
                                    battle.effectsLayer.acquireEffect(100, battle.basePoint.posX, battle.basePoint.posY, -this.attackPower);
                                } else {
                                    battle.effectsLayer.acquireEffect(100, battle.spawnPos.posX - 23, battle.spawnPos.posY, -this.attackPower);
                                    if (!MainView.soundOn) {
                                    }
                                }
                                // A param1 8 skill weakens the unit with every hit: attack 3 deals
                                // 3, 2 and 1, then 0 from then on.
                                if (this.skill != null && this.skill.param1 == 8) {
                                    this.attackPower--;
                                    if (this.attackPower < 0) {
                                        this.attackPower = 0;
                                    }
                                }
                                battle.unitManager.positionOf(this);
                            }
                        } else {
                            this.actionTimer = new TickTimer(defaultCastTicks);
                            if (battle.script.finished) {
                                this.actionTimer.pause();
                            }
                        }
                    }
                }
            }
        }
        // Dying units draw with no offset, and a true result from drawAt is passed straight back
        // to the caller.
        if (this.state == 2) {
            if (this.sprite.drawAt(gameCanvas, x, y)) {
                return true;
            }
        } else if (this.state == 5) {
            // Alpha follows the elapsed ticks plus one, and the unit becomes active once getTicks
            // passes 200.
            this.sprite.setAlpha(this.actionTimer.getTicks() + 1);
            if (this.guardStacks > 0) {
                // Guarded units are raised 10 pixels plus a bobbing offset.
                y -= TickTimer.oscillate(0, 4, 180, null) + 10;
            }
            this.sprite.drawAt(gameCanvas, x, y);
            if (this.actionTimer.getTicks() > 200) {
                if (this.summonFlag != 0) {
                    setState(3);
                } else {
                    setState(0);
                }
                this.sprite.setAlpha(0);
            }
        } else {
            if (this.guardStacks > 0) {
                y -= TickTimer.oscillate(0, 4, 180, null) + 10;
            }
            this.sprite.drawAt(gameCanvas, x, y);
            // Type-0 skills run on skill.timer: param1 4 spawns or queues skill.value units,
            // param1 1 drains skill.value hp on each advance and can kill, and param1 6 enters
            // state 6 for the healing pulse.
            if (this.skill != null && this.skill.type == 0) {
                if (this.skill.param1 == 4) {
                    if (this.skill.timer != null) {
                        if (this.skill.timer.advance()) {
                            if (this.lane == 1) {
                                // A lane 1 unit spawns the new unit at its own progress at once;
                                // on other lanes the unit is only counted in tmpCounts.
                                battle.spawnUnit(this.skill.value, this.playerIndex, this.progress, 36);
                            } else {
                                battle.tmpCounts[this.skill.value] = battle.tmpCounts[this.skill.value] + 1;
                            }
                        }
                    } else {
                        // The spawn interval shrinks by Battle.costStep per count in
                        // view.skillCounts[0][3]: a param2 of 600 with step 50 and count 2 gives
                        // 500.
                        this.skill.timer = new TickTimer(this.skill.param2 - (Battle.costStep * Battle.view.skillCounts[0][3]));
                    }
                } else if (this.skill.param1 == 1) {
                    if (this.skill.timer != null) {
                        if (this.skill.timer.advance()) {
                            this.hp -= this.skill.value;
                            if (this.hp <= 0) {
                                setState(2);
                            }
                        }
                    } else {
                        this.skill.timer = new TickTimer(this.skill.param2);
                    }
                } else if (this.skill.param1 == 6) {
                    if (this.skill.timer != null) {
                        if (this.skill.timer.advance()) {
                            setState(6);
                        }
                    } else {
                        this.skill.timer = new TickTimer(this.skill.param2);
                    }
                }
                if (this.skill.timer != null && battle.script.finished) {
                    this.skill.timer.pause();
                }
            }
            if (this.effectSprite != null) {
                this.effectSprite.drawAt(gameCanvas, x, (y - this.sprite.getHeight()) + 10);
            }
            // health bar, only shown once the unit is hurt
            if (this.hp < this.maxHp) {
                GameCanvas.setAlpha(80);
                GameCanvas.setColor(-1);
                gameCanvas.strokeRect(x - 20, (y - this.sprite.getHeight()) - 1, 40, 8);
                GameCanvas.setColor(16737894);
                // The fill is 38 pixels scaled by hp over maxHp, inside the 40-pixel outline: 30
                // of 120 hp fills 9 pixels.
                gameCanvas.fillRect(x - 19, y - this.sprite.getHeight(), (this.hp * 38) / this.maxHp, 6.0f);
                GameCanvas.setAlpha(255);
            }
        }
        return false;
    }

    /**
     * Ignores a request for the current state, and a unit in state 1 cannot enter state 6.
     * Otherwise it drops the old timer, picks the animation, starts the timer the new state needs
     * and sets looping.
     */
    final void setState(int newState) {
        if (newState != this.state && (this.state != 1 || newState != 6)) {
            this.state = newState;
            if (this.actionTimer != null) {
                this.actionTimer = null;
            }
            this.sprite.setAlpha(0);
            // lanes above 1 use the animations of lane 0
            int savedLane = this.lane;
            if (this.lane > 1) {
                this.lane = 0;
            }
            // Animations come three per lane at lane*3 plus 0, 1 or 2; a dying summon on lane 1
            // uses animation 2 instead of 5.
            if (newState < 3) {
                if (this.summonFlag != 0 && newState == 2 && this.lane == 1) {
                    this.sprite.setAnimation(2);
                } else {
                    this.sprite.setAnimation((this.lane * 3) + newState);
                }
            } else if (newState == 3 || newState == 5) {
                // States 3 and 5 reuse the lane's first animation, and states 4 and 6 its second.
                this.sprite.setAnimation(this.lane * 3);
            } else if (newState == 4 || newState == 6) {
                this.sprite.setAnimation((this.lane * 3) + 1);
            }
            this.lane = savedLane;
            if (newState == 0) {
                // The seek lets progress resume where the unit stood: a lane 1 unit at progress
                // 180 seeks to 40.
                this.actionTimer = new TickTimer(this.maxAttack);
                if (this.lane == 1) {
                    this.actionTimer.seek(220 - this.progress);
                } else {
                    this.actionTimer.seek(this.progress);
                }
            } else if (newState == 1) {
                // Entering state 1 plays sound 16 unless the script has finished, and on lane 1
                // shows effect 0 just above the unit's position.
                this.actionTimer = new TickTimer(defaultAttackTicks);
                if (!battle.script.finished) {
                    SoundPlayer.playEffect(16);
                }
                if (this.lane == 1) {
                    Point positionOf = battle.unitManager.positionOf(this);
                    battle.effectsLayer.acquireEffect(0, positionOf.posX + 6, positionOf.posY - 18, -1);
                }
            } else if (newState == 6) {
                this.actionTimer = new TickTimer(800);
            } else if (newState == 4) {
                this.actionTimer = new TickTimer(defaultCastTicks);
                if (this.lane == 1) {
                    if ((battle.frameCounter & 3840) != 256) {
                        battle.frameCounter = 256;
                    }
                } else if ((battle.flashTimer & 3840) != 256) {
                    battle.flashTimer = 256;
                }
            } else if (newState == 5) {
                // The fade-in starts at alpha 1, and updateAndDraw then raises alpha from the tick
                // count.
                this.actionTimer = new TickTimer(2);
                this.sprite.setAlpha(1);
            } else if (newState == 3 && this.hp > 0) {
                this.shownAttack = this.attackPower;
            }
            this.sprite.seekFrame(0);
            // Every state but dying loops; a dying unit plays its animation once with no timer and
            // loses its effect sprite.
            if (newState != 2) {
                this.sprite.setLoop(true);
            } else {
                if (!battle.script.finished) {
                    SoundPlayer.playEffect(17);
                }
                if (this.actionTimer != null) {
                    this.actionTimer = null;
                }
                this.sprite.setLoop(false);
                if (this.effectSprite != null) {
                    this.effectSprite = null;
                }
            }
            // While battle.script.finished is set, both the new timer and the sprite are paused.
            if (this.actionTimer != null && battle.script.finished) {
                this.actionTimer.pause();
                this.sprite.pause();
            }
        }
    }
}
