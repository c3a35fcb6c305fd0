/*
 * Interprets a script against a Battle, reading it record by record from the data file named by
 * Battle.readName. Each run() call first checks a wait armed by opcode 1013 and any delay timer,
 * then executes records from pointer. Flow-control and setup commands continue within the same
 * call, while commands that act on the battle return false, so one of them runs per call. The
 * arrays counts, returnPoints and keys form ten loop and call slots, which sortSlots keeps packed
 * at the low indices. Once a popup or overlay command sets finished, run() returns true.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.DataFile;
import velnerel.core.SoundPlayer;
import velnerel.core.TickTimer;
import velnerel.core.Trig;
import velnerel.core.GameCanvas;

public final class ScriptRunner {
	static MainView mainView;
	/**
	 * Set by opcode 1; run() returns false until its advance() reports true.
	 */
	TickTimer pendingEffect;
	int slotCount;
	boolean finished;
	Skill[] skills = new Skill[10];
	/**
	 * Resources that opcode 0 adds to and that skills in opcode 2 check and pay from.
	 */
	int[] values = new int[4];
	/**
	 * Per slot: 0 is free, -1 is a call awaiting its return, and a value above 0 is the number of
	 * extra loop passes left.
	 */
	int[] counts = new int[10];
	/**
	 * Where a slot continues: the record after a call, or the first record of a loop body.
	 */
	int[] returnPoints = new int[10];
	/**
	 * Used by loop slots only: the record that closes the loop body.
	 */
	int[] keys = new int[10];
	/**
	 * 0 means no wait is armed, so record 0 cannot serve as a resume target.
	 */
	int resumeTarget = 0;
	Battle battle;
	DataFile reader;
	int pointer;
	boolean running;
	
    ScriptRunner(Battle battle, int nameIndex) {
    	String name = Battle.readName(nameIndex);
    	this.battle = battle;
    	this.reader = new DataFile(name);
    	this.pointer = 0;
    	this.resumeTarget = 0;
    	this.running = true;
        for (int i = 0; i < 10; i++)
            this.counts[i] = 0;
    }

    /**
     * Moves each used slot down into the first free slot below it. Each XOR line reads the used
     * value first, so with used=5 and free=0 the free slot gets 5 and the used one gets 0: a move,
     * not a swap. Stops once no used slot lies above a free one.
     */
    private void sortSlots() {
        for (int free = 0; free < 10; free++) {
            if(this.counts[free] != 0)
                continue;
            for (int used = free + 1; used < 10; used++) {
                if(this.counts[used] == 0) {
                	if(used == 9)
                		return;
                    continue;
                }
                // moves the used slot down into the free one
                if(this.counts[used] != this.counts[free]) {
                	this.counts[used] = this.counts[used] ^ (this.counts[free] ^= (this.counts[used] ^= this.counts[free]));
                }
                if(this.returnPoints[used] != this.returnPoints[free]) {
                	this.returnPoints[used] = this.returnPoints[used] ^ (this.returnPoints[free] ^= (this.returnPoints[used] ^= this.returnPoints[free]));
                }
                if(this.keys[used] != this.keys[free]) {
                	this.keys[used] = this.keys[used] ^ (this.keys[free] ^= (this.keys[used] ^= this.keys[free]));
                }
                break;
            }
        }
    }

    /**
     * Returns the playerIndex of the lane-1 unit with the least progress among the first 30
     * entries, or -1 if none has progress under 65535.
     */
    private int findClosestUnit() {
        int minProgress = 65535;
        int result = -1;
        for (int index = 0; index < 30; index++) {
            Unit unit = this.battle.unitManager.unitAt(index);
            if (unit == null || unit.lane != 1 || unit.progress >= minProgress)
                continue;
            result = unit.playerIndex;
            minProgress = unit.progress;
        }
        return result;
    }

    /**
     * Returns a playerIndex below laneCount that no lane-1 unit holds, trying from a random start
     * and wrapping (laneCount 4, start 2: 2, 3, 0, 1). Returns -1 if every index is held.
     */
    private int findFreeSlot() {
        int result = 0;
        boolean[] free=new boolean[this.battle.laneCount];
        for (result = 0; result < this.battle.laneCount; result++)
            free[result] = true;
        for (result = 0; result < 30; result++) {
        	Unit unit = this.battle.unitManager.unitAt(result);
        	if (unit == null || unit.lane != 1)
                continue; 
            free[unit.playerIndex] = false;
        }
        int start = Trig.randomRange(0, this.battle.laneCount - 1);
        for (int offset = 0; offset < this.battle.laneCount; ) {
        	if (free[(offset + start) % this.battle.laneCount])
        		return (start + offset) % this.battle.laneCount; 
        	result = ++offset;
        }
        return -1; 
    }

    /**
     * Returns true only after the script has finished; false after one command, a running delay or
     * an unknown command.
     */
    final boolean run() {
    	if (this.finished)
            return true; 
        // An unmet wait does not block: execution still goes on from pointer. When the wait is
        // met, pointer jumps to resumeTarget, phaseStep rises by one up to 999 and any delay is
        // dropped.
        if (this.resumeTarget > 0) {
            if (this.battle.mode == 1) {
                if (this.battle.unitManager.countUnits(0) == 0) {
                    this.pointer = this.resumeTarget;
                    this.resumeTarget = 0;
                    this.battle.phaseStep += 1;
                    if (this.battle.phaseStep > 999)
                        this.battle.phaseStep = 999;
                    if (this.pendingEffect != null)
                        this.pendingEffect = null;
                } 
            } else if (this.battle.mode == 2) {
                // waveCounter holds a unitCount index above bit 16 and a threshold in the low
                // byte. With index 2 and threshold 30, the wait ends once unitCount[2] reaches 30,
                // and then all four counts reset.
                if (this.battle.unitCount[this.battle.waveCounter >> 16] >= (this.battle.waveCounter & 0xFF)) {
                    for (int i = 0; i < 4; i++)
                        this.battle.unitCount[i] = 0;
                    this.pointer = this.resumeTarget;
                    this.resumeTarget = 0;
                    this.battle.phaseStep += 1;
                    if (this.battle.phaseStep > 999)
                        this.battle.phaseStep = 999;
                    if (this.pendingEffect != null)
                        this.pendingEffect = null;
                } 
            } else if (this.battle.mode == 3) {
                // Mode 3 waits until no lane has a unit at offset 10, 30 or 50.
                Battle current = this.battle;
                boolean cleared = true;
                for (int lane = 0; lane < current.laneCount; lane++) {
                    for (int row = 0; row < 3; row++) {
                        if (!(cleared = !current.hasUnitAt(lane, row * 20 + 10, true)))
                          	break; 
                    } 
                    if (!cleared)
                		break; 
                } 
                if (cleared) {
                	this.pointer = this.resumeTarget;
                	this.resumeTarget = 0;
                	this.battle.phaseStep += 1;
                	if (this.battle.phaseStep > 999)
                		this.battle.phaseStep = 999;
                	if (this.pendingEffect != null)
                		this.pendingEffect = null;  
                } 
            }
        }
        if (this.pendingEffect != null) {
        	if (!this.pendingEffect.advance()) {
        		return false;
        	}
        	else {
        		this.pendingEffect = null; 
        	}
        } 
        scriptLoop:
        while (true) {
	        int position = this.pointer;
	        // Each step reloads its record, so argument bytes a command leaves unread never carry
	        // over.
	        this.reader.loadRecord(position);
	        // an open loop slot ending at this record sends the pointer back to its start
	        boolean jumped = false;
	        // The closing record still runs before the jump. A repeat of 3 stores count 2: two
	        // passes jump back (2 to 1, then 1 to 0, which frees the slot) and the third falls
	        // through, so the body runs three times.
	        for (int slot = 0; slot < 10; slot++) {
	            if (position != this.keys[9 - slot] || this.counts[9 - slot] <= 0)
	                continue;
	            position = this.returnPoints[9 - slot];
	            this.counts[9 - slot] = this.counts[9 - slot] - 1;
	            if (this.counts[9 - slot] == 0)
	                sortSlots();
	            jumped = true;
	            break;
	        } 
	        this.pointer = !jumped ? position + 1 : position;
	        String type = this.reader.readString();
	        // map the command name to an opcode
	        int key;
	       	// Only characters at fixed positions are tested, so the name must be non-empty and
	       	// long enough for each index tested; unmatched names give -1.
	       	if (type.charAt(0)=='m') {
	       		if (type.charAt(4) == 'g')
	       			key = 0;
	            else if (type.charAt(4) == 'p')
	           		key = 8;
	           	else if (type.charAt(4) == 's')
	               		key = 14;
	           	else
	               		key = -1;
	        } else if (type.charAt(0)=='d') {
	           	key = 1;
	        } else if (type.charAt(0)=='c') {
	           	if (type.charAt(1) == 'h')
	               		key = -1;
	               	else if (type.charAt(1) == 'a')
	               		key = 2;
	               	else
	            		key = 11;
	       	} else if (type.charAt(0)=='g') {
	           	key = 3;
	        } else if (type.charAt(0)=='l') {
	           	if (type.charAt(2) =='o')
	               	key = 4;
	           	else
	               	key = 15;
	        } else if (type.charAt(0)=='e') {
	           	if (type.charAt(1) == 'n')
	               	key = 10;
	           	else if (type.charAt(1) == 'x')
	               	key = 12;
	           	else
	               	key = 5;
	        } else if (type.charAt(0)=='t') {
	           	key = 6;
	        } else if (type.charAt(0)=='r') {
	           	if (type.charAt(1) == 'e')
	               	key = 7;
	           	else if (type.charAt(1) == 'a')
	               	key = 9;
	           	else
	               	key = -1;
	        } else if (type.charAt(0)=='s') {
	           	key = 13;
	        } else if (type.charAt(0)=='i') {
	            if (type.charAt(2) == 'h')
	                key = 1009;
	           	else if (type.charAt(2) =='z')
	                key = 1010;
	           	else if (type.charAt(1) =='m')
	                key = 16;
	           	else if (type.charAt(2) =='g')
	                key = 1013;
	           	else if (type.charAt(2) == 'w')
	                key = 1014;
	           	else if (type.charAt(2) =='m') {
	                	if(type.charAt(3)=='a')
	                    key = 1011;
	               		else
	                   		key = 1008;
	           	} else if (type.charAt(2) == 's')
	               		key = 1012;
	           	else
	               		key = -1;
	       	} else {
	           	key = -1;
	        } 
	        // After return false, pointer already names the record for the next call; continue
	        // runs that record at once.
	        switch (key) {
	        // Adds four signed deltas, the second read as a short and the rest as bytes; a
	        // negative total becomes 120, so 5 plus -10 gives 120.
	        case 0:
	        	for (key=0;key<4;key++) {
	        		int amount = key != 1 ? (int)(this.reader.readByte()) : (int)(this.reader.readShort());
	        		this.values[key] += amount;
	        		if (this.values[key] < 0)
	        			this.values[key] = 120; 
	        	}
	        	return false;
	        case 1:
	        	this.reader.readByte();
	        	if (this.pendingEffect != null)
	        		this.pendingEffect = null;
	        	// The short is the delay length; the byte before it is skipped.
	        	this.pendingEffect = new TickTimer(this.reader.readShort());
	        	return false;
	        case 2: {
	        	byte skillIndex = this.reader.readByte();
	        	int lane = this.reader.readShort();
	        	byte row = this.reader.readByte();
	        	// Lane codes: -1 is random; -2 tries the closest unit's playerIndex, then a free
	        	// one, then random; -3 tries a free one before the closest.
	        	if (lane == -1)
	        		lane = Trig.randomRange(0, this.battle.laneCount - 1); 
	        	else if (lane == -2) {
	        		lane = this.findClosestUnit();
	        		if (lane < 0) {
	        			lane = this.findFreeSlot();
	        			if (lane < 0)
	        				lane = Trig.randomRange(0, this.battle.laneCount - 1); 
	        		} 
	        	} else if (lane == -3) {
	        		lane = this.findFreeSlot();
	        		if (lane < 0) {
	        			lane = this.findClosestUnit();
	        			if (lane < 0)
	        				lane = Trig.randomRange(0, this.battle.laneCount - 1); 
	        		} 
	        	} 
	        	int offset;
	        	// Offsets are 10, 30 or 50: row 2 gives 2*20+10 = 50, and a negative row picks one
	        	// of them at random.
	        	if (row < 0)
	                offset = Trig.randomRange(0, 2) * 20 + 10; 
	        	else
	                offset = row * 20 + 10; 
	        	// skillIndex must be 0 to 9; the skill is paid for only when useOn reports
	        	// success.
	        	if (this.skills[skillIndex] != null && this.skills[skillIndex].canAfford(this.values)) {
	        		if (this.skills[skillIndex].timer != null)
	        			this.skills[skillIndex].timer = null;
	        		if (this.skills[skillIndex].useOn(this.battle, 0, lane, offset, 0))
	        			this.skills[skillIndex].pay(this.values);
	        	} 
	        	return false;
	        }
	        // Call: takes the first free slot, or a call slot returning to this same record,
	        // stores the next record as the return point and jumps. If no slot fits, all slots are
	        // wiped, dropping open loops, and slot 0 is used.
	        case 3: {
	        	this.reader.readByte();
	        	short target = this.reader.readShort();
	        	for (int slot = 0; slot < 10; slot++) {
	        		if (this.counts[slot] != 0 && (this.counts[slot] != -1 || this.returnPoints[slot] != this.pointer))
	        			continue;
	        		this.counts[slot] = -1;
	        		this.returnPoints[slot] = this.pointer;
	        		this.pointer = target;
	        		target = -1;
	        		break;
	        	}
	        	if (target >= 0) {
	        		for (int slot = 0; slot < 10; slot++)
	        			this.counts[slot] = 0;
	        		this.counts[0] = -1;
	        		this.returnPoints[0] = this.pointer;
	        		this.pointer = target;
	        	} 
	        	continue;
	        }
	        // Loop: a repeat of 1 stores count 0, which leaves the slot free, so the body runs
	        // once. With no free slot, all slots are wiped first.
	        case 4: {
	            int repeat = this.reader.readByte();
	            short loopEnd = this.reader.readShort();
	            for (int slot = 0; slot < 10; slot++) {
	                if (this.counts[slot] != 0)
	                    continue;
	                this.counts[slot] = --repeat;
	                this.keys[slot] = loopEnd;
	                this.returnPoints[slot] = this.pointer;
	                repeat = -1;
	                break;
	            }
	            if (repeat >= 0) {
	                for (int slot = 0; slot < 10; slot++)
	                    this.counts[slot] = 0;
	                this.counts[0] = --repeat;
	                this.keys[0] = loopEnd;
	                this.returnPoints[0] = this.pointer;
	            }
	            continue;
	        }
	        case 5: {
	        	byte effect = this.reader.readByte();
	        	this.battle.effectsLayer.acquireEffect(effect, -1, -1, -1);
	        	// Effect 10 also plays sound 12.
	        	if (effect == 10)
	        		SoundPlayer.playEffect(12);
	        	return false;
	        }
	        // Removes each unit whose summonFlag is 0, stepping index back after a removal so the
	        // shifted element is checked. The first null entry ends the scan, and the skill slot
	        // is then set if it is below slotCount.
	        case 12: {
	            UnitManager unitManager = this.battle.unitManager;
	            for (int index = 0; ; index++) {
	            	Unit unit = (Unit)unitManager.units.elementAt(index);
	                if (unit == null) {
	                    byte slot = this.reader.readByte();
	                    short skillId = this.reader.readShort();
	                    if (slot < this.slotCount) {
	                    	this.skills[slot] = new Skill(skillId, 1);
	                    	this.skills[slot].loadEffect();
	                    }
	                    continue scriptLoop;
	                }
	                if (unit.summonFlag == 0) {
	                	unitManager.units.remove(index);
	                	index--;
	                }
	            }
	        }
	        case 6: {
	            byte popupType = this.reader.readByte();
	            short popupId = this.reader.readShort();
	            byte popupArg = this.reader.readByte();
	            this.reader.readByte();
	            String text = this.reader.readString();
	            this.battle.showPopup(popupId, popupArg, text, popupType);
	            // Ends the script for good.
	            this.finished = true;
	            return true;
	        }
	        case 11:
	            this.battle.resources[0] = 0;
	            return false;
	        // Left, width and height are unsigned bytes doubled. A non-negative top is doubled and
	        // scaled from a 640-high layout, so 160 gives 320*designHeight/640, or 240 at height
	        // 480. A negative top is doubled and measured from the bottom, so -50 gives
	        // designHeight-100.
	        case 7: {
	            int left = (this.reader.readByte() & 0xFF) << 1;
	            int top = this.reader.readShort() << 1;
	            if (top < 0)
	                top += MainView.designHeight; 
	            else
	            	top = top * MainView.designHeight / 640;
	            int width = (this.reader.readByte() & 0xFF) << 1;
	            int height = (this.reader.readByte() & 0xFF) << 1;
	            // A top that is still negative is shifted by designHeight once more.
	            if (top < 0)
	                top += MainView.designHeight; 
	            this.battle.timer.left = left; this.battle.timer.top = top; this.battle.timer.width = width; this.battle.timer.height = height;
	            return false;
	        }
	        case 9: {
	            int chance = this.reader.readByte() & 0xFF;
	            short target = this.reader.readShort();
	            // Jumps when the unsigned byte is at least a random value from 0 to 100, so larger
	            // bytes jump more often.
	            if (chance >= Trig.randomRange(0, 100))
	                this.pointer = target; 
	            return false;
	        }
	        // Return: resumes at the return record of the highest-numbered call slot, then frees
	        // and packs that slot; with no call slot the script restarts at record 0.
	        case 10:
	            this.pointer = 0;
	            for (int i = 0; i < 10; i++) {
	            	if (this.counts[9 - i] == -1) {
	            		this.counts[9 - i] = 0;
	            		this.pointer = this.returnPoints[9 - i];
	            		sortSlots();
	            		break; 
	            	} 
	            }
	            continue;
	        case 8: {
	        	byte unitType = this.reader.readByte();
	        	short lane = this.reader.readShort();
	        	int offset = this.reader.readByte() * 20;
	        	this.battle.spawnUnit(unitType, lane, offset, 0);
	        	return false;
	        }
	        case 13:
	            // Outside mode 2 the arguments are not read and waveCounter keeps its value.
	            if (this.battle.mode == 2) {
	                byte index = this.reader.readByte();
	                short amount = this.reader.readShort();
	                this.battle.waveCounter = (index << 16) + amount;
	            } 
	            continue;
	        case 1009: {
	        	byte limit = this.reader.readByte();
	        	short target = this.reader.readShort();
	        	this.reader.readByte();
	        	// A positive limit tests resources[0] and a negative one tests
	        	// resources[0]-resources[1], each jumping at or below limit; a limit of 0 never
	        	// jumps.
	        	if ((limit > 0 && this.battle.resources[0] <= limit) || (limit < 0 && this.battle.resources[0] - this.battle.resources[1] <= limit))
	        		this.pointer = target;
	        	return false;
	        }
	        case 1012: {
	        	byte mode = this.reader.readByte();
	        	short target = this.reader.readShort();
	        	this.reader.readByte();
	        	// Jumps only for mode 4 at a design height of 400 or more.
	        	if (mode == 4 && MainView.designHeight >= 400)
	        		this.pointer = target;
	        	continue;
	        }
	        case 1010: {
	        	byte limit = this.reader.readByte();
	        	short target = this.reader.readShort();
	        	byte kind = this.reader.readByte();
	        	int matches = 0;
	        	for (int lane = 0; lane < this.battle.laneCount; lane++) {
	        		if (kind == this.battle.lanes[lane].kind)
	        			matches++; 
	        	}
	        	// A limit of 0 or more needs at least limit matching lanes, so 0 always jumps; a
	        	// limit of -2 needs two or fewer.
	        	if ((limit >= 0 && matches >= limit) || (limit < 0 && matches <= -limit))
	        		this.pointer = target;
	        	return false;
	        }
	        case 1011: {
	        	byte index = this.reader.readByte();
	        	short target = this.reader.readShort();
	        	byte limit = this.reader.readByte();
	        	// Flag 1 tests unitCount and any other value tests tmpCounts. A positive limit
	        	// needs at least limit, a negative one at most that negative value, and 0 never
	        	// jumps.
	        	if (this.reader.readByte() == 1) {
	        		if ((limit > 0 && this.battle.unitCount[index] >= limit) || (limit < 0 && this.battle.unitCount[index] <= limit))
	        			this.pointer = target;
	        		return false;
	        	}
	        	if ((limit > 0 && this.battle.tmpCounts[index] >= limit) || (limit < 0 && this.battle.tmpCounts[index] <= limit))
	        		this.pointer = target;
	        	return false;
	        }
	        case 1008: {
	        	byte limit = this.reader.readByte();
	        	short target = this.reader.readShort();
	        	byte side = this.reader.readByte();
	        	// Same limit rule as opcode 1010, applied to the number of units on the read side.
	        	if ((limit >= 0 && this.battle.unitManager.countUnits(side) >= limit) || (limit < 0 && this.battle.unitManager.countUnits(side) <= -limit))
	        		this.pointer = target;
	        	return false;
	        }
	        case 1013: {
	        	this.reader.readByte();
	        	short target = this.reader.readShort();
	        	this.reader.readByte();
	        	// Arms the wait checked at the top of run(); a target of 0 leaves it disarmed.
	        	this.resumeTarget = target;
	        	return false;
	        }
	        case 1014: {
	        	byte step = this.reader.readByte();
	        	short target = this.reader.readShort();
	        	// phaseStep counts waits that have ended, capped at 999.
	        	if (this.battle.phaseStep >= step)
	        		this.pointer = target; 
	        	continue;
	        }
	        case 15:
	        	if (this.reader.readByte() == 1) {
	        		this.battle.paused = true; 
	        	} else
	        		this.battle.paused = false;
	        	continue;
	        // Opcode 0's rule applied to battle.unitCount.
	        case 14:
	        	for (int i = 0; i < 4; i++) {
	        		int amount = i != 1 ? (int)(this.reader.readByte()) : (int)(this.reader.readShort());
	        		this.battle.unitCount[i] += amount;
	        		if (this.battle.unitCount[i] < 0)
	        			this.battle.unitCount[i] = 120; 
	        	}
	        	return false;
	        // A negative first byte only clears the overlay; otherwise the image at the read path
	        // becomes the overlay and the script ends.
	        case 16: {
	        	((HeroTacticsScreen)mainView.currentScene).overlay = null;
	        	if (this.reader.readByte() < 0)
	        		continue;
	        	this.reader.readShort();
	        	this.reader.readByte();
	        	this.reader.readByte();
	        	String imgPath = this.reader.readString();
	        	((HeroTacticsScreen)mainView.currentScene).overlay = GameCanvas.loadBitmap(imgPath);
	        	this.finished = true;
	        	return true;
	        }
	        }
	        // Unknown commands do nothing and end the call.
	        return false;
        }
    }
	
}
