/*
 * Runs one battle screen. The constructor builds lanes from the current stage record and loads the
 * tile and UI bitmaps, then loadStage reads the rest of that record: mode, base icon, mana,
 * resources, skill list and cooldowns. draw is called every frame and both renders and advances
 * the fight: lane tiles, unit combat and removal, floating pickup icons, timed spawns, HUD
 * counters, and the effect pool that applies hp, mana and resource changes. pauseAll and resumeAll
 * stop and restart every timer together. The static readers share one cached DataFile, and each
 * one skips fields from the start of a record to reach its own value.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;

import java.util.Collections;
import velnerel.core.DataFile;
import velnerel.core.GameCanvas;
import velnerel.core.Point;
import velnerel.core.Rect2;
import velnerel.core.ScrollText;
import velnerel.core.SoundPlayer;
import velnerel.core.TickTimer;
import velnerel.core.Trig;

public final class Battle {
 /**
  * Period of the timer a lane creates the first frame its flag is 1; each time that timer
  * advances, the lane spawns a type-3 icon.
  */
 public static int cooldownTicks;
 /**
  * Each time the spawn timer fires, its next period is picked in
  * costBase-costStep*skillCounts[0][3]±500. For example, base 3000, step 200 and a count of 2 give
  * 2600±500.
  */
 public static int costBase, costStep;
 /**
  * Extra starting mana added for each count in view.skillCounts[0][2].
  */
 public static int bonusScale;
 static MainView view;
 /**
  * Shared by every static reader; it is reopened only when MainView.sceneIndex differs from
  * cachedStageSet, and -1 forces the first open.
  */
 static DataFile stageFile;
 static int cachedStageSet=-1;
 /**
  * First byte of the stage record. Mode 4 suppresses lane-timer and spawn-timer unit spawns and
  * shows all three HUD counters; modes 1-3 and 6 give 99999 resources.
  */
 int mode;
 boolean hasAutoPlay;
 int waveCounter;
 Point basePoint;
 int cycleIndex;
 HeroTacticsScreen controller;
 ScriptRunner script;
 Bitmap opIcon;
 ScrollText popup;
 boolean autoMode;
 int flashTimer;
 /**
  * tileImages is indexed by lane kind and then tile value 0..6. fireTiles frames 0..3 are drawn
  * for a lane with flag 1 and frames 4..7 for flag 0.
  */
 Bitmap tileImages[][], fireTiles[], uiImages[], uiIcons[];
 /**
  * Slots 0..2 hold falling type-4 icons; slots 3..14 hold icons placed on lanes.
  */
 FloatingIcon[] effects;
 int[] tmpCounts;
 /**
  * Per-type counters filled in auto mode; index 3 is drawn first on the HUD, and indices 0..2 are
  * drawn through slotTypes.
  */
 int[] unitCount;
 int[] cooldowns;
 Rect2 timer;
 EffectPool effectsLayer;
 /**
  * Up to three HUD counters, each 0..2, taken from game-state slots holding skill ids 11..13; the
  * first -1 ends the list.
  */
 int[] slotTypes;
 /**
  * Index 0 is the current amount and index 1 the cap; effects add to index 0 and clamp it to index
  * 1.
  */
 int
  manaPool[],
   resources[];
 public boolean
 paused;
 /**
  * frameCounter drives the base flash: while bits 8..11 equal 1 the flash runs, and its low byte
  * counts flash frames.
  */
 int lastAction, lastIndex, frameCounter, phaseStep;
 int killCount;
 UnitManager unitManager;
 Stats[] lanes;
 /**
  * A permutation of lane indices; shuffleLanes reorders it and nextLane walks it.
  */
 byte[] laneOrder;
 Point spawnPos;
 /**
  * All three are created paused; resumeAll starts them.
  */
 TickTimer
  spawnTimer, waveTimer, tickTimer;
 int laneIndex, laneCount;

 Battle(MainView main) {
  int i, j;
  tileImages=new Bitmap[4][7];
  fireTiles=new Bitmap[8];
  uiImages=new Bitmap[5];
  uiIcons=new Bitmap[4];
  effects=new FloatingIcon[15];
  tmpCounts=new int[4];
  unitCount=new int[4];
  cooldowns=new int[3];
  timer=new Rect2();
  effectsLayer=new EffectPool();
  slotTypes=new int[3];
  manaPool=new int[2];
  resources=new int[2];
  paused=false;
  view=main;
  frameCounter=0;
  phaseStep=1;
  lastAction=0;
  killCount=0;
  unitManager=new UnitManager(this);
  // lanes[i] takes laneTypes[i] for i below laneCount, so the non-negative types are expected to
  // come first among the three bytes.
  int[] laneTypes=readLaneTypes(view.selectedIndex);
  for(i=0; i<3; i++) {
   if(laneTypes[i]>=0) laneCount++;
   slotTypes[i]=-1;
  }
  j=0;
  // j counts matched slots and indexes the three-entry slotTypes array, so at most three slots may
  // carry skill ids 11..13.
  for(i=0; i<view.gameState.unlockedCount; i++) {
   if(view.gameState.slots[i]==null)
    continue;
   switch(view.gameState.slots[i].skillId){
    case 11:
     slotTypes[j]=0;
     j++;
     break;
    case 12:
     slotTypes[j]=1;
     j++;
     break;
    case 13:
     slotTypes[j]=2;
     j++;
     break;
   }   
  }
  lanes=new Stats[laneCount];
  for(i=0; i<laneCount; i++) {
   lanes[i]=new Stats(laneTypes[i]);
  }
  // uiImages 0..3 come from ui5..ui8 and uiIcons from ui1..ui4; each of the four tile kinds has
  // seven images.
  for(i=0; i<4; i++) {
   uiImages[i]=GameCanvas.loadBitmap(
           "img/ui/ui"+(i+5)+".png");
   uiIcons[i]=GameCanvas.loadBitmap(
           "img/ui/ui"+(i+1)+".png");
   for(j=0; j<7; j++) {
    tileImages[i][j]=GameCanvas.loadBitmap(
            "img/tile/"+i+"/"+j+".png");
    }
   }
  uiImages[4]=GameCanvas.loadBitmap(
          "img/ui/coin0.png");
// tile layout of each lane: start, middle and end tiles are fixed
  for(j=0; j<laneCount; j++) {
   // Every lane has eleven tiles: values 0, 2 and 1 sit at positions 0, 5 and 10, and the others
   // take a random value from Trig.randomRange(3, 6).
   for(i=0; i<11; i++)
   if(i==0)
    lanes[j].values[i]=0;
   else if(i==10)
    lanes[j].values[i]=1;
   else if(i==5)
    lanes[j].values[i]=2;
   else
    lanes[j].values[i]=Trig.randomRange(3, 6);
   // Flag -1 draws no fire. Flag 1 draws the burning frames and runs the lane spawner, and flag 0
   // draws the second set of frames.
   lanes[j].flag=-1;
  }
  for(i=0; i<8; i++) {
   fireTiles[i]=GameCanvas.loadBitmap(
           "img/tile/f"+i+".png");
  }
// position of each lane
  laneOrder=new byte[laneCount];
  for(i=0; i<laneCount; i++) {
   lanes[i].position=new Point();
   // Lane spacing grows as there are fewer lanes. With 3 lanes the step is 84 right and 42 down,
   // so lane 0 sits at halfWidth+124, halfHeight-126. With 1 lane the step is 108 and 54, giving
   // halfWidth+148, halfHeight-114.
   lanes[i].position.posX=MainView.halfWidth+40+
          ((i+1)*((4-laneCount)*12+72));
   lanes[i].position.posY=MainView.halfHeight-168+
          ((i+1)*((4-laneCount)*6+36));
   laneOrder[i]=(byte)i;
  }
  spawnPos=new Point();
  spawnPos.posX=200;
  spawnPos.posY=MainView.designHeight-70;
  spawnTimer=new TickTimer(1500);
  // The first wave comes 8000 plus a random 0..5000 ticks after the timer starts; later periods
  // are repicked in draw.
  waveTimer=new TickTimer(
          Trig.randomRange(0,5000)+8000);
  waveTimer.pause();
  spawnTimer.pause();
  tickTimer=new TickTimer(100);
  tickTimer.pause();
  lastIndex=-1;
  EffectPool.battle=this;
  laneIndex=-1;
  for(i=0; i<4; i++) unitCount[i]=0;
  }

 static int readShort(int sheet) {
  openStage(sheet);
  // Big-endian value with a signed high byte and a masked low byte. For example, bytes 0x01 and
  // 0xF4 give 256+244=500.
  int b=(stageFile.readByte()<<8)+
         (stageFile.readByte()&255);
  return b;
 }

 /**
  * Skips four bytes, two strings and the base-icon byte, then reads the three lane types,
  * following the same field order loadStage reads.
  */
 static int[] readLaneTypes(int sheet) {
  int i;
  int[] lanes=new int[3];
  openStage(sheet);
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readString();
  stageFile.readString();
  stageFile.readByte();
  for(i=0; i<3; i++) {
   lanes[i]=stageFile.readByte();
  }
  return lanes;
 }

 static int readUnsignedShort(int sheet) {
  openStage(sheet);
  stageFile.readByte();
  stageFile.readByte();
  // Reads bytes three and four low byte first, with only the high byte signed. For example, 0x2C
  // then 0x01 gives 44+256=300.
  int b=stageFile.readByte()&255;
  int a=stageFile.readByte()<<8;
  return b+a;
 }

 static String readText(int sheet) {
  openStage(sheet);
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  return stageFile.readString();
 }

 /**
  * Skips to the skill list past the two ints that loadStage reads as mana and resources. A
  * negative first byte ends the list, and each entry's second byte becomes the upper half. For
  * example, bytes 5 and 2 give 517, so Skill(5, 2).
  */
 public static Skill[] readCells(int sheet) {
  int i, c;
  int[] tmpIds=new int[10];
  openStage(sheet);
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readString();
  stageFile.readString();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readInt();
  stageFile.readInt();
  c=0;
  for(i=0; i<10; i++) {
   tmpIds[i]=stageFile.readByte();
   if(tmpIds[i]<0)
    break;
   tmpIds[i]+=stageFile.readByte()<<8;
   c++;
  }
  Skill[] skills=new Skill[c];
  for(i=0; i<c; i++) {
   skills[i]=new Skill(tmpIds[i]&255, tmpIds[i]>>8&255);
  }
  return skills;
 }

 static String readName(int sheet) {
  openStage(sheet);
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readString();
  return stageFile.readString();
 }

 /**
  * The shared file is replaced only when the scene changes; every reader then counts its fields
  * from just after loadRecord(storyId).
  */
 private static void openStage(int storyId) {
  if(stageFile == null || cachedStageSet!=MainView.sceneIndex) {
   stageFile=new DataFile("stageset"+MainView.sceneIndex);
   cachedStageSet=MainView.sceneIndex;
   }
  stageFile.loadRecord(storyId);
 }

 /**
  * Returns the kind of the first lane, the same value that selects that lane's tile set.
  */
 final int getBaseHealth() {
  return lanes[0].kind;
 }

 /**
  * Scans unit slots 29 down to 0, clearing blinking on each unit it visits. A touch inside 36 px
  * either side of a unit's anchor and up to 80 px above it matches only if summonFlag is 0 and the
  * unit is on the given lane. Every match is set blinking, and the returned serial is that of the
  * lowest-index match, or -1 if none matches.
  */
 final int pickUnit(int touchX, int touchY, int lane) {
  int id=-1;
  for(int i=29; i>=0; i--) {
   Unit unit=unitManager.unitAt(i);
   if(unit==null) continue;
   Point pos=unitManager.positionOf(unit);
   if(unit.blinking)
   unit.blinking=false;
   if(touchX>pos.posX-36 &&
        touchX<pos.posX+36 &&
         touchY<pos.posY &&
          touchY>pos.posY-80) {
  if(unit.summonFlag==0 && unit.lane==lane) {
   id=unit.serial;
   unit.blinking=true;
   }
   }
   }
   return id;
   }

 /**
  * Moves 2 px left for every 1 px down, the same 2:1 slope as the tiles (40 left per 20 down). For
  * example, row 90 gives x-180, y+90.
  */
 final Point laneAnchor(int laneIdx, int row) {
  Point anchor=new Point();
  anchor.posX=lanes[laneIdx].position.posX-(row<<1);
  anchor.posY=lanes[laneIdx].position.posY+row;
  return anchor;
 }

 final void showPopup(int posX, int posY, String msg, int iconId) {
  // posY counts 60-px rows. A negative posX is turned into a position from designHeight, posX and
  // the row; iconId 0 means no icon, otherwise icon iconId-1 is loaded. draw removes the popup
  // when its pendingEvent reaches 4.
  int x=posX<0?MainView.designHeight+posX-posY*60:posX;
  popup=new ScrollText(msg,
          x, MainView.designWidth-20, posY*60);
  if (iconId > 0) popup.loadIcon(iconId-1);
  MainView.sceneStack.add(popup);
 }

 final void draw(GameCanvas canvas) {
 int i, j, k, t;
 Unit unitB, unitT;
 Point pos;
  // script.finished is set by pauseAll, so a paused battle freezes the flash. At low byte 0 the
  // flash fires effect 7 and sound 10, and frames 1 and 3 are drawn tinted. Once the low byte
  // passes 12 the counter drops to 0, which ends the flash until something sets bit 8 again.
  if ((frameCounter&0xf00)==0x100 &&
         !script.finished) {
   if ((frameCounter&0xff)==0) {
    effectsLayer.acquireEffect(7, basePoint.posX, basePoint.posY, -1);
    SoundPlayer.playEffect(10);
    }
   if ((frameCounter&0xff)<5 && (frameCounter&0xff)%2!=0) {
     canvas.drawBitmapTinted(opIcon,
      basePoint.posX-(opIcon.getWidth()>>1),
       basePoint.posY+140-opIcon.getHeight()+
        TickTimer.oscillate(0, 2, 20, spawnTimer),
        0x9fffffff);
   } else {
    canvas.drawBitmapAt(opIcon,
     basePoint.posX-(opIcon.getWidth()>>1),
      basePoint.posY+140-opIcon.getHeight()+
       TickTimer.oscillate(0, 2, 50,
        spawnTimer));
   }
   frameCounter++;
   if ((frameCounter&0xff)>12)
    frameCounter=0;
  } else {
   // When no flash is running, the base icon bobs with a slower oscillation than during the flash.
   canvas.drawBitmapAt(opIcon,
    basePoint.posX-(opIcon.getWidth()>>1),
    basePoint.posY+140-opIcon.getHeight()+
     TickTimer.oscillate(0, 2, 150,
        spawnTimer));
   }
  // Same scheme as frameCounter, but it only fires the effect and sound at a fixed point and draws
  // nothing.
  if ((flashTimer&0xf00)==0x100 &&
        !script.finished) {
   if ((flashTimer&0xff)==0) {
    effectsLayer.acquireEffect(7, MainView.halfWidth-148,
     MainView.halfHeight+90, -1);
     SoundPlayer.playEffect(10);
    }
   flashTimer++;
   if ((flashTimer&0xff)>12)
   flashTimer=0;
   }
  for(i=0; i<laneCount; i++) {
  // hoverIndex -2 pulses every lane, and a hovered lane with a negative rowOffset pulses whole.
  // Otherwise only tile rowOffset/20 of the hovered lane pulses; for example, rowOffset 60 pulses
  // tile 3. Tint alpha runs 55..175.
  if(controller.hoverIndex==-2 ||
       i==controller.hoverIndex&&
        controller.rowOffset<0) {
   for(j=0; j<11; j++) {
    // Each tile is drawn 40 px left of and 20 px below the previous one, with its bottom edge
    // aligned at posY+j*20+114.
    canvas.drawBitmapTinted(tileImages[lanes[i].kind][lanes[i].values[j]],
           lanes[i].position.posX-j*40,
            lanes[i].position.posY+j*20+114-
             tileImages[lanes[i].kind][lanes[i].values[j]].getHeight(),
              0x00ff00+((TickTimer.oscillate(0, 120, 2, null)+55)<<24));
   }
   } else {
   for(j=0; j<11; j++) {
    if(i==controller.hoverIndex&&
           controller.rowOffset/20==j)
     canvas.drawBitmapTinted(tileImages[lanes[i].kind][lanes[i].values[j]],
            lanes[i].position.posX-j*40,
             lanes[i].position.posY+j*20+114-
              tileImages[lanes[i].kind][lanes[i].values[j]].getHeight(),
               0x0fff00+((TickTimer.oscillate(0, 120, 2, null)+55)<<24));
    else canvas.drawBitmapAt(tileImages[lanes[i].kind][lanes[i].values[j]],
             lanes[i].position.posX-j*40,
              lanes[i].position.posY+j*20+114-
               tileImages[lanes[i].kind][lanes[i].values[j]].getHeight());
   }
   }
  if(lanes[i].flag==1) {
   canvas.drawBitmapAt(fireTiles[TickTimer.randomInRange(0, 3, 100)],
          lanes[i].position.posX-174,
           lanes[i].position.posY+57);
   // The lane timer is created lazily on the first burning frame, so spawning is checked from the
   // next frame on. Each advance spawns a type-3 icon on row 110 lifted by 36, unless mode is 4.
   if(lanes[i].timer!=null) {
    if (lanes[i].timer.advance() &&
          mode!=4) {
     spawnUnit(3, i, 110, 36);
     effectsLayer.acquireEffect(9, lanes[i].position.posX-86, 
                 lanes[i].position.posY+30, -2);
    }
   } else {
    lanes[i].timer=new TickTimer(cooldownTicks);
   }
  } else if(lanes[i].flag==0) {
   canvas.drawBitmapAt(fireTiles[TickTimer.randomInRange(0, 3, 100)+4],
     lanes[i].position.posX-174,
      lanes[i].position.posY+57);
   }
  }
System.out.println("check 1");
// Units:
 UnitManager manager = unitManager;
 int sz;
 sz=manager.units.size();
 // Sorting first fixes the index order both combat scans follow. sz is taken before the combat
 // pass, which removes no units.
 Collections.sort(manager.units, manager.comparator);
 for(i=0; i<sz; i++) {
 unitB=(Unit)manager.units.elementAt(i);
 if(unitB.locked) continue;
 switch(unitB.state) {
 // An idle unit looks for a living unit with the same playerIndex on the other lane whose progress
 // differs by less than its own defense. On a match it engages (state 1), loads shownAttack, and
 // copies the opponent's timer if that unit is already engaged so both strike in step. Lane 0
 // scans forward and other lanes scan backward.
 case 3:
 case 0:
  if (unitB.lane == 0) {
   for(j=0; j<sz; j++) {
    unitT=(Unit)manager.units.elementAt(j);
    if(unitT.locked) continue;
    if(unitT.lane!=unitB.lane &&
      unitT.playerIndex==unitB.playerIndex &&
       Math.abs(unitT.progress-unitB.progress)<unitB.defense &&
        unitT.hp>0 && unitB.hp > 0) {
     unitB.setState(1);
     unitB.shownAttack=unitB.attackPower;
     if(unitT.state==1)
      unitB.actionTimer=unitT.actionTimer.copy();
    }
   }
  } else {
   for(j=sz-1; j>=0; j--) {
     unitT=(Unit)manager.units.elementAt(j);
     if(unitT.locked) continue;
     if(unitT.lane!=unitB.lane&&
         unitT.playerIndex==unitB.playerIndex&&
          Math.abs(unitT.progress-unitB.progress)<unitB.defense&&
           unitT.hp>0 && unitB.hp > 0) {
      unitB.setState(1);
      unitB.shownAttack=unitB.attackPower;
      if(unitT.state==1)
        unitB.actionTimer=unitT.actionTimer.copy();
     }
    }
   }
  break;
 case 1:
  // The strike timer is made on the first engaged frame with period 700 and starts paused while
  // the script is finished.
  if (unitB.actionTimer==null) {
   unitB.actionTimer=new TickTimer(700);
   if (manager.battle.script.finished)
          unitB.actionTimer.pause();
   } else {
   // While ticks are at or below zero and the unit lives, only lane-1 units react, playing sound 7
   // and marking every opponent in range with effect 0 when the timer advances. The break then
   // skips damage until ticks turn positive or the unit dies.
   if (unitB.actionTimer.getTicks()<=0 &&
          unitB.hp>0) {
    if (unitB.lane==1 &&
      unitB.actionTimer.advance()) {
     if (!manager.battle.script.finished)
     SoundPlayer.playEffect(7);
     for (j=0; j<sz; j++) {
      unitT=(Unit)manager.units.elementAt(j);
      if (unitT.lane!=unitB.lane &&
          unitT.playerIndex==unitB.playerIndex &&
          Math.abs(unitT.progress-unitB.progress)<unitB.defense) {
      pos=manager.battle.unitManager.positionOf
       (unitT);
      manager.battle.effectsLayer.acquireEffect(0,
       pos.posX+6, pos.posY-18, -1);
      }
     }
    }
    break;
    }
   unitB.actionTimer.reset();
   if (unitB.lane==1) {
    for (j=sz-1; j>=0; j--) {
     unitT=(Unit)manager.units.elementAt(j);
     if (unitT.lane!=unitB.lane &&
          unitT.playerIndex==unitB.playerIndex &&
          Math.abs(unitT.progress-unitB.progress)<unitB.defense) {
       int damage=0;
       // Damage is halved against a target with guardStacks unless the attacker also has
       // guardStacks and fastMove. With spawnOrder 0 the whole shownAttack lands at once.
       // Otherwise damage is capped at what the target can absorb, and the rest carries to the
       // next target. For example, a guarded target with hp 10 and shownAttack 30 gives damage
       // min(20, 30)=20: the target loses 10 and 10 attack remains.
       if (unitT.guardStacks>0 && (unitB.guardStacks <= 0 || !unitB.fastMove)) {
        if (unitB.spawnOrder==0) {
         unitT.hp-=unitB.shownAttack / 2;
         unitB.shownAttack=0;
         } else {
          damage=Math.min(unitT.hp*2, unitB.shownAttack);
          unitB.shownAttack-=damage;
          unitT.hp-=damage / 2;
          }
         } else {
         if (unitB.spawnOrder==0) {
          unitT.hp-=unitB.shownAttack;
          unitB.shownAttack=0;
          } else {
           damage=Math.min(unitT.hp, unitB.shownAttack);
           unitB.shownAttack-=damage;
           unitT.hp-=damage;
           }
          }
         // Only the capped branch sets damage, so only it shows a number popup.
         if (damage > 0) {
          pos=manager.battle.unitManager.positionOf(unitT);
          manager.battle.effectsLayer.acquireEffect(100, pos.posX-19,
             pos.posY-20, -damage);
          }
        }
       }
      } else {
      for (j=0; j<sz; j++) {
       unitT=(Unit)manager.units.elementAt(j);
       if (unitT.lane!=unitB.lane&&unitT.playerIndex==unitB.playerIndex&&Math.abs(unitT.progress-unitB.progress)<unitB.defense) {
        int damage=0;
        if (unitT.guardStacks>0 && (unitB.guardStacks <= 0 || !unitB.fastMove)) {
         if (unitB.spawnOrder==0) {
          unitT.hp-=unitB.shownAttack / 2;
          unitB.shownAttack=0;
          } else {
           damage=Math.min(unitT.hp*2, unitB.shownAttack);
           unitB.shownAttack-=damage;
           unitT.hp-=damage / 2;
           }
          } else {
          if (unitB.spawnOrder==0) {
           unitT.hp-=unitB.shownAttack;
           unitB.shownAttack=0;
           } else {
            damage=Math.min(unitT.hp, unitB.shownAttack);
            unitB.shownAttack-=damage;
            unitT.hp-=damage;
            }
           }
         if (damage > 0) {
          pos=manager.battle.unitManager.positionOf(unitT);
          manager.battle.effectsLayer.acquireEffect(100, pos.posX-19,
             pos.posY-20, -damage);
         }
        }
       }
      }
     // A living attacker goes back to searching (state 3 if summoned, else 0), so it can re-engage
     // next frame. Skill param1 8 lowers attackPower by one per strike, floored at 0.
     if (unitB.hp<=0) {
       unitB.setState(2);
        } else {
        if (unitB.summonFlag!=0) {
         unitB.setState(3);
         } else
          unitB.setState(0);
        if (unitB.skill!=null) {
         switch (unitB.skill.param1) {
         case 8:
         unitB.attackPower--;
         if (unitB.attackPower < 0) {
          unitB.attackPower=0;
          }
         break;
         }
         }
        }
       }
      break;
      }
      }
   for (i=0; i<sz; i++) {
   boolean removed;
   unitB=(Unit)manager.units.elementAt(i);
   if(unitB.locked) continue;
   pos=manager.positionOf(unitB);
   // updateAndDraw returns true once a unit is finished; its skill then fires (type 1) or its
   // type-3 lane modifier is taken back.
   if (unitB.updateAndDraw(canvas, pos.posX, pos.posY)) {
    if(unitB.skill!=null) {
     if(unitB.skill.type==1) {
     unitB.skill.skill.useOn(manager.battle, unitB.lane, unitB.playerIndex, unitB.progress, 0);
     } else if(unitB.skill.type==3) {
      switch(unitB.skill.param1){
      case 0:
       // Case 0 reverses an attack boost: it subtracts skill.value from the lane's magArr entry
       // and removes value% of attackGrowth from allies on the same lane.
       manager.battle.lanes[unitB.playerIndex].magArr[unitB.lane] -= unitB.skill.value;
       for(j = 0; j < sz; j++) {
       unitT = (Unit)manager.units.elementAt(j);
       if (unitT != null &&
         unitT.playerIndex==unitB.playerIndex&&
          unitT.lane==unitB.lane) {
        unitT.attackPower-= unitT.attackGrowth
         *unitB.skill.value/100;
        }
        }
       break;
       case 1:
        for(j = 0; j < sz; j++) {
         unitT = (Unit)manager.units.elementAt(j);
         if (unitT != null &&
           unitT.playerIndex == unitB.playerIndex&&
            unitT.lane == unitB.lane) {
          // Lowering maxHp needs the clamp, or hp would stay above the new cap.
          unitT.maxHp-= unitT.hpGrowth
           *unitB.skill.value/100;
           if (unitT.hp > unitT.maxHp)
            unitT.hp=unitT.maxHp;
           }
         }
         break;
       case 2:
        for(j = 0; j < sz; j++) {
        unitT = (Unit)manager.units.elementAt(j);
        if (unitT != null &&
          unitT.playerIndex==unitB.playerIndex&&
           unitT.lane==1-unitB.lane) {
         // Case 2 scales the defense of same-player units on the other lane by (100-value)/100.
         // For example, defense 50 and value 20 give 40.
         unitT.defense=unitT.defense
          *(100-unitB.skill.value)/100;
           }
          }
          break;
       case 3:
        for(j = 0; j < sz; j++) {
         unitT = (Unit)manager.units.elementAt(j);
         if (unitT != null &&
           unitT.playerIndex==unitB.playerIndex&&
            unitT.lane==1-unitB.lane) {
          // State-0 units on the other lane get a new timer with the reduced period, seeked to
          // their progress; lane 1 measures from 220, the opposite end.
          unitT.maxAttack -= unitT.baseAttack
           *unitB.skill.value/100;
          if (unitT.state == 0) {
           unitT.actionTimer=new TickTimer(unitT.maxAttack);
           if (unitT.lane==1) {
            unitT.actionTimer.seek
             (220-unitT.progress);
            } else
           unitT.actionTimer.seek(unitT.progress);
            }
           }
          }
          break;
       case 4:
       // The lane's phase counts down per finished unit; at zero or below, same-lane allies that
       // are not type 4 and not summoned each lose one guard stack.
       manager.battle.lanes[unitB.playerIndex].phase--;
       if (manager.battle.lanes[unitB.playerIndex].phase <= 0) {
        for (j=0; j<sz; j++) {
        unitT=(Unit)manager.units.elementAt(j);
        if (unitT!=null
         && unitT.playerIndex==unitB.playerIndex&&
          unitT.lane==unitB.lane &&
           unitT.unitType!=4&&unitT.summonFlag==0) {
          unitT.guardStacks--;
          }
         }
        }
        break;
       }
      }
     }
    // remove the finished unit from the list
    unitT=(Unit)manager.units.elementAt(i);
    if(unitT==null)
     removed=false;
    else {
     // Removals from lane 0 count as kills; reaching exactly 200 and 300 activates skills 7 and 8.
     unitT.unitType=-1;
     if(unitT.lane==0) {
      manager.battle.killCount++;
      if (manager.battle.killCount==200)
       MainView.skillManager.activateSkill(7);
       else if (manager.battle.killCount==300)
        MainView.skillManager.activateSkill(8);
      }
     unitT.sprite.ownsBitmaps=false;
     manager.units.remove(i);
     removed=true;
     }
    // Stepping i back keeps the unit that shifted into slot i from being skipped.
    if(removed) {
     sz--;
     i--;
     }
   }
   }
  System.out.println("check 2");
 FloatingIcon iconB;
  j=effects.length;
  for(i=0; i<j; i++) {
   if((iconB=effects[i])==null) continue;
   // Falling icons fade in at ticks*10 for 18 ticks and then hold 180 alpha. Their y is set after
   // drawing to ticks*4+100, so at ticks 10 the alpha is 100 and y becomes 140. They are freed
   // once they pass designHeight+50.
   if(i<3) {
    if(iconB.timer.getTicks()<18)
     canvas.drawBitmapAlpha(uiImages[iconB.icon], iconB.posX, iconB.posY, iconB.timer.getTicks()*10);
    else
     canvas.drawBitmapAlpha(uiImages[iconB.icon], iconB.posX, iconB.posY, 180);
    iconB.posY=iconB.timer.getTicks()*4+100;
    if (iconB.posY>MainView.designHeight+50) {
     effects[i]=null;
     }
   } else if(iconB.timer.getTicks()<6) {
    canvas.drawBitmapAlpha(uiImages[iconB.icon], iconB.posX, iconB.posY-TickTimer.oscillate(-1, 1, 100, spawnTimer), iconB.timer.getTicks()*30);
    } else
   canvas.drawBitmapAlpha(uiImages[iconB.icon], iconB.posX, iconB.posY-TickTimer.oscillate(-1, 1, 100, spawnTimer), 180);
   }
  
 // Each wave drops a falling icon and picks the next period as 18000-3500*laneCount minus a random
 // 0..4000; with two lanes that is 7000..11000.
 if(!waveTimer.isPaused() && waveTimer.getTicks()>0) {
  spawnUnit(4, 0, -1, 0);
  waveTimer.setScale(18000-laneCount*3500-Trig.randomRange(0,4000));
  waveTimer.reset();
  }
 if(!spawnTimer.isPaused() && spawnTimer.getTicks()>0) {
  int laneTar=Trig.randomRange(0, laneCount-1);
  // In mode 4 the spawn is skipped and the timer only resets. Otherwise the timer resets only
  // after a successful spawn, so a blocked spawn retries next frame.
  if(mode==4 || spawnUnit(3, laneTar, -1, 0)) {
  spawnTimer.setScale(Trig.randomRange(
   costBase-costStep*view.
    skillCounts[0][3]-500, costBase-
     costStep*view.skillCounts[0][3]+500));
  spawnTimer.reset();
  }
 }
 // HUD: the total from unitCount[3], then one image-plus-counter per slot type, with counts shown
 // at most as 99.
 canvas.drawBitmapAt(controller.images[10], 109.0F, 0.0F);
 MainView.textLabels[1].drawPadded(canvas, unitCount[3], 152, 50, true, 1, 0);
  for(i=0; i<3 && slotTypes[i]>=0; i++){
   canvas.drawBitmapAt(controller.images[slotTypes[i]+11], i*65+180, 0.0F);
   if(unitCount[slotTypes[i]]>99)
    MainView.textLabels[1].drawPadded(canvas, 99, i*65+205, 40, true, 1, 0);
   else
   MainView.textLabels[1].drawPadded(canvas, unitCount[slotTypes[i]], i*65+205, 40, true, 1, 0);
   }
  System.out.println("check 3");
  EffectPool pool = effectsLayer;
  EffectEntry eB;
  // Pool slots with code -1 are free and hidden ones are skipped.
  for(i=0; i<35; i++) {
  eB = pool.slots[i];
  if(eB.code == -1) continue;
  if(eB.hidden) continue;
  boolean once;
  
  if(eB.code==100) {
  // Number popups rise 1 px and fade 11 alpha per tick and finish after 20 ticks. For example, at
  // ticks 10 the popup is drawn at alpha 145, 10 px up. Positive amounts use label 5 and negative
  // ones label 4, showing the magnitude.
  t=255-eB.timer.getTicks()*11;
  canvas.drawBitmapAlpha(eB.icon, eB.posX, eB.posY-eB.timer.getTicks(), t);
  if(eB.amount > 0) MainView.textLabels[5].drawValue(t, canvas,
     eB.amount, eB.posX-4, eB.posY-eB.timer.getTicks()-2);
  else MainView.textLabels[4].drawValue(t, canvas,
    -eB.amount, eB.posX-4, eB.posY-eB.timer.getTicks()-12);
  if(eB.timer.getTicks()>20)
   once=true;
  else
   once=false;
  } else {
  // drawAt returns true when the animation has finished; that result decides both the area hits
  // below and the slot cleanup.
  once = eB.effect.drawAt(canvas, eB.posX, eB.posY);
  switch(eB.code) {
  case 1: case 2: case 3: case 5:
   // paused is reused as a played-sound flag. Once past frame 5 the amount goes to unit serial
   // extra-1 (extra>0), resources (-1) or mana (-2). Zeroing amount afterwards makes the change
   // apply only once.
   if(eB.amount==0) break;
   if(eB.code==1 &&
         eB.effect.readFrameIndex()==3 && !eB.paused) {
    SoundPlayer sound = MainView.soundManager;
    sound.playEffect(5);
    eB.paused=true;
   }
   
   if(eB.effect.readFrameIndex()>5) {
    if (eB.extra>0) {
     unitT=EffectPool.battle.unitManager.findBySerial
      (eB.extra-1);
     if (unitT!=null) {
      unitT.hp+=eB.amount;
      if (unitT.hp<=0)
       unitT.setState(2);
      else if (unitT.hp>unitT.maxHp)
       unitT.hp=unitT.maxHp;
      pool.acquireEffect(100, eB.posX, eB.posY, eB.amount);
      }
     } else if (eB.extra==-1) {
     EffectPool.battle.resources[0]+=eB.amount;
     if (EffectPool.battle.resources[0]>EffectPool.battle.resources[1])
      EffectPool.battle.resources[0]=EffectPool.battle.resources[1];
     pool.acquireEffect(100, eB.posX, eB.posY, eB.amount);
     } else if (eB.extra==-2) {
     EffectPool.battle.manaPool[0]+=eB.amount;
     if (EffectPool.battle.manaPool[0]>EffectPool.battle.manaPool[1])
      EffectPool.battle.manaPool[0]=EffectPool.battle.manaPool[1];
     pool.acquireEffect(100, eB.posX, eB.posY, eB.amount);
     }
    eB.amount=0;
    }
   break;
  case 11:
  if(eB.effect.readFrameIndex()==1 && !eB.paused) {
    SoundPlayer sound = MainView.soundManager;
    sound.playEffect(5);
    eB.paused=true;
   }
  if(once) {
   j=EffectPool.battle.unitManager.units.size();
   for(k=0; k<j; k++) {
    unitT=EffectPool.battle.unitManager.unitAt(k);
    if(unitT==null) continue;
    // extra packs playerIndex in its low byte and the lane to spare in its upper half. For
    // example, 0x10002 hits player 2 on lane 0.
    if(unitT.playerIndex==(eB.extra&0xff) &&
      unitT.lane==1-(eB.extra>>16)) {
     unitT.hp+=eB.amount;
     if(unitT.hp<=0) unitT.setState(2);
     pos=EffectPool.battle.unitManager.positionOf(unitT);
     pool.acquireEffect(100, pos.posX, pos.posY, eB.amount);
     }
    }
   }
  break;
  case 12:
   if(once) {
   j=EffectPool.battle.unitManager.units.size();
   for(k=0; k<j; k++) {
    unitB=EffectPool.battle.unitManager.unitAt(k);
    if(unitB==null) continue;
    // extra packs playerIndex in bits 8..15 and a 20-px row in the low byte. For example, 0x0304
    // hits player 3 units with progress 80..99.
    if (unitB.playerIndex==(eB.extra>>8&0xff)&&unitB.progress/20==(eB.extra&255)) {
     unitB.hp+=eB.amount;
     if(unitB.hp<=0) unitB.setState(2);
     pos=EffectPool.battle.unitManager.positionOf(unitB);
     pool.acquireEffect(100, pos.posX, pos.posY, eB.amount);
     }
    }
   }
  break;
  case 15:
  if(eB.effect.readFrameIndex()==1 && !eB.paused) {
   SoundPlayer.playEffect(13);
   eB.paused=true;
  }
  if(once) {
   j=EffectPool.battle.unitManager.units.size();
   for(k=0; k<j; k++) {
    unitB=EffectPool.battle.unitManager.unitAt(k);
    if(unitB==null) continue;
    // Hits only guarded units that are not on lane extra.
    if(unitB.guardStacks>0 && unitB.lane!=eB.extra) {
     unitB.hp+=eB.amount;
     if(unitB.hp<=0) unitB.setState(2);
     pos=EffectPool.battle.unitManager.positionOf(unitB);
     pool.acquireEffect(100, pos.posX, pos.posY, eB.amount);
     }
    }
   }
  break;
  case 65537:
  // Sound plays on frames 3, 5 and 7; frames 4 and 6 clear the flag, so each odd frame plays once.
  // On finishing, the effect hits lane 1-extra.
  if((eB.effect.readFrameIndex()==3 ||
    eB.effect.readFrameIndex()==5 ||
     eB.effect.readFrameIndex()==7) && !eB.paused) {
   SoundPlayer.playEffect(5);
   eB.paused=true;
   } else
  if((eB.effect.readFrameIndex()==4 ||
   eB.effect.readFrameIndex()==6))
   eB.paused=false;
   if(once) {
   j=EffectPool.battle.unitManager.units.size();
   for(k=0; k<j; k++) {
    unitB=EffectPool.battle.unitManager.unitAt(k);
    if(unitB==null) continue;
    if(1-unitB.lane==eB.extra) {
     unitB.hp+=eB.amount;
     if(unitB.hp<=0) unitB.setState(2);
     pos=EffectPool.battle.unitManager.positionOf(unitB);
     pool.acquireEffect(100, pos.posX, pos.posY, eB.amount);
     }
    }
   }
  break;
  case 65539:
   if((eB.effect.readFrameIndex()==3 ||
    eB.effect.readFrameIndex()==5 ||
     eB.effect.readFrameIndex()==7) && !eB.paused) {
   SoundPlayer.playEffect(11);
   eB.paused=true;
   } else
  if((eB.effect.readFrameIndex()==4 ||
   eB.effect.readFrameIndex()==6))
   eB.paused=false;
  // Same pacing with sound 11, but it hits lane extra and clamps to maxHp, so a positive amount
  // heals.
  if(once) {
   j=EffectPool.battle.unitManager.units.size();
   for(k=0; k<j; k++) {
    unitB=EffectPool.battle.unitManager.unitAt(k);
    if(unitB==null) continue;
    if(unitB.lane==eB.extra) {
     unitB.hp+=eB.amount;
     if(unitB.hp<=0) unitB.setState(2);
     else if(unitB.hp>unitB.maxHp)
      unitB.hp=unitB.maxHp;
     pos=EffectPool.battle.unitManager.positionOf(unitB);
     pool.acquireEffect(100, pos.posX, pos.posY, eB.amount);
     }
    }
   }
  break;
  default:
  break;
 }
  }
  if(once) {
  eB=pool.slots[i];
  if(eB.code==100 || eB.code==101) {
   eB.icon=null;
   eB.code=-1;
  } else {
   int code=eB.code;
   // The code is cleared before findByCode so the slot cannot find itself. If another slot shares
   // the code, this one releases its animation. If this is the last slot using the code, it keeps
   // the animation with ownsBitmaps true, restores the code and hides it for reuse.
   eB.code=-1;
   if(pool.findByCode(code)>=0) {
    if(eB.effect!=null)
     eB.effect.ownsBitmaps=false;
    eB.effect=null;
    if(eB.icon!=null)
     eB.icon=null;
    eB.code=-1;
    } else {
    eB.effect.ownsBitmaps=true;
    eB.code=code;
    eB.hidden=true;
    }
   }
  }
  }
  System.out.println("check 4");
  // Closing the popup at event 4 resumes the battle paused around it.
  if(popup!=null && popup.pendingEvent==4) {
   MainView.sceneStack.remove(popup);
   popup=null;
   script.finished=false;
   resumeAll();
  }
 }

 /**
  * posY is the progress along the lane and posX a vertical lift. A given progress snaps to the
  * middle of its 20-px row (47 becomes 50). A random one is picked from rows 6..10 and fails if
  * hasUnitAt already holds a summonFlag-2 unit there.
  */
 final boolean spawnUnit(int type,
                 int lane, int posY, int posX) {
  int b, a, k;
  Point pos;
  if (lane<0)
   lane=Trig.randomRange
    (0, laneCount-1);
  if (posY<0) {
   posY=Trig.randomRange(6, 10)*20+10;
   if(hasUnitAt(lane, posY, false))
    return false;
   } else posY=posY/20*20+10;
  pos=new Point();
  if(type < 0) type=Trig.randomRange(0, 2);
  // Falling icons take the first free slot of 0..2; when all three are full nothing is added, yet
  // true is still returned.
  if(type==4) {
   pos.posX=Trig.randomRange
    (100, MainView.designWidth-100);
   pos.posY=130;
   for(b=0; b<3; b++)
    if(effects[b]==null) {
     effects[b]=new FloatingIcon
      (pos.posX,
      pos.posY, type);
      break;
    }
   return true;
  } else {
    // For example, progress 110 with lift 36 gives lane x-183 and y+24.
    pos=laneAnchor(lane, posY);
    pos.posY-=posX+50;
    pos.posX+=37;
    if(!autoMode) {
     b=effects.length;
     for(a=0; a<b; a++) {
      // An icon already at exactly the same point blocks the spawn; a full slot range 3..14 adds
      // nothing but still returns true.
      if(effects[a]!=null &&
            effects[a].posX==pos.posX &&
             effects[a].posY==pos.posY)
       return false;
     }
     for(a=3; a<b; a++) {
      if(effects[a]==null) {
       effects[a]=new FloatingIcon
        (pos.posX,
         pos.posY, type);
       break;
      }
     }
    } else {
      if(type<4) {
       // Auto mode counts types 0..3 directly instead of placing icons; a total of 200 or more
       // activates skill 14.
       unitCount[type]++;
       for(b=k=0; b<4; b++)
        k+=unitCount[b];
       if (k>=200)
        MainView.skillManager.activateSkill(14);
       return true;
      }
      if(type==4) {
       controller.bonusPoints++;
       effectsLayer.acquireEffect(100,
        pos.posX, pos.posY, 1);
       }
      }
   }
  return true;
 }

 /**
  * lane is compared against playerIndex and posY against exact progress; b chooses whether units
  * with summonFlag 1 or 2 count.
  */
 final boolean hasUnitAt(int lane, int posY, boolean b) {
  Unit unit;
  if(b) {
   for (int i=0; i<30; i++) {
    unit=unitManager.unitAt(i);
    if (unit==null) continue;
    if(unit.summonFlag==1 &&
          unit.playerIndex==lane && unit.progress==posY) {
     return true;
     }
    }
   } else {
   for (int i=0; i<30; i++) {
    unit=unitManager.unitAt(i);
    if (unit==null) continue;
    if(unit.summonFlag==2 &&
          unit.playerIndex==lane && unit.progress==posY) {
     return true;
     }
    }
   }
  return false;
 }

 final int removeEffectAt(int touchX, int touchY) {
  int b, a;
  FloatingIcon eB;

  b=effects.length;
  for(a=0; a<b; a++) {
   if(effects[a]!=null) {
    eB = effects[a];
    // The hit box reaches from 28 px left to 56 px right and from 36 px above to 132 px below the
    // icon. The first hit in slot order is freed and answered with its icon type after effect 9
    // plays; -1 means no hit.
    if(touchX>eB.posX-28 &&
      touchX<eB.posX+56 &&
      touchY>eB.posY-36 &&
      touchY<eB.posY+132) {
     touchX=eB.icon;
     effects[a]=null;
     effectsLayer.acquireEffect(
      9, eB.posX+20, eB.posY+20, -1);
     return touchX;
     }
    }
   }
  return -1;
  }

 final void shuffleLanes() {
  int i, a, b;
  cycleIndex=0;
  for(i=0; i<9; i++) {
   a=Trig.randomRange(0, laneCount-1);
   b=Trig.randomRange(0, laneCount-1);
   // Because laneOrder is a permutation, equal values mean the same index, and an XOR swap of an
   // element with itself would zero it.
   if(laneOrder[a]!=laneOrder[b]) {
    laneOrder[a]^=laneOrder[b];
    laneOrder[b] = (byte)
              (laneOrder[a]^laneOrder[b]);
    laneOrder[a]^=laneOrder[b];
    }
   }
  }

 /**
  * Walks laneOrder cyclically; with three lanes the calls return entries 0, 1, 2 and then 0 again.
  */
 final int nextLane() {
  if(cycleIndex<laneCount)
   cycleIndex++;
  else cycleIndex=1;
  return laneOrder[cycleIndex-1];
 }

 final void pauseAll() {
  int j, i, t;
  Unit unitB;
  EffectEntry eB;

  spawnTimer.pause();
  waveTimer.pause();
  tickTimer.pause();
  UnitManager u=unitManager;
  j=u.units.size();
  for(t=0; t<j; t++) {
   unitB=(Unit)u.units.elementAt(t);
   unitB.sprite.pause();
   if(unitB.actionTimer!=null)
    unitB.actionTimer.pause();
   if(unitB.skill!=null &&
         unitB.skill.timer!=null)
    unitB.skill.timer.pause();
   }
   EffectPool pool = effectsLayer;
   j=35;
   for(i=0; i<j; i++) {
    eB = pool.slots[i];
    if (eB == null) continue;
    if(eB.effect!=null) eB.effect.pause();
    if(eB.timer!=null) eB.timer.pause();
    }
   if(script.pendingEffect!=null)
    script.pendingEffect.pause();
   // draw reads script.finished to hold off flashes and strike sounds and to start new strike
   // timers paused.
   script.finished=true;
   j=7;
   // Game-state slots 0..6 each carry an optional timer.
   for(t=0; t<j; t++) {
    if(view.gameState.slots[t]!=null &&
          view.gameState.slots[t].timer!=null)
     view.gameState.slots[t].timer.pause();
    }
   for(t=0; t<laneCount; t++)
    if(lanes[t].timer!=null)
     lanes[t].timer.pause();
   j=effects.length;
   for(t=0; t<j; t++) {
    if(effects[t]!=null &&
          effects[t].timer!=null)
      effects[t].timer.pause();
   }
  }

 final void resumeAll() {
  int j, i, t;
  Unit unitB;
  EffectEntry eB;

  spawnTimer.resume();
  waveTimer.resume();
  UnitManager u=unitManager;
  j=u.units.size();
  for(t=0; t<j; t++) {
   unitB=(Unit)u.units.elementAt(t);
   unitB.sprite.resume();
   if(unitB.actionTimer!=null)
    unitB.actionTimer.resume();
   if(unitB.skill!=null &&
         unitB.skill.timer!=null)
    unitB.skill.timer.resume();
   }
  tickTimer.resume();
   EffectPool pool = effectsLayer;
   j=35;
   for(i=0; i<j; i++) {
    eB = pool.slots[i];
    if (eB == null) continue;
    if(eB.effect!=null) eB.effect.resume();
    if(eB.timer!=null) eB.timer.resume();
    }
   if(script.pendingEffect!=null)
    script.pendingEffect.resume();
   // Clearing finished lets draw run flashes and sounds again.
   script.finished=false;
   j=7;
   for(t=0; t<j; t++) {
    if(view.gameState.slots[t]!=null &&
          view.gameState.slots[t].timer!=null)
     view.gameState.slots[t].timer.resume();
    }
   for(t=0; t<laneCount; t++)
    if(lanes[t].timer!=null)
     lanes[t].timer.resume();
   j=effects.length;
   for(t=0; t<j; t++) {
    if(effects[t]!=null &&
          effects[t].timer!=null)
      effects[t].timer.resume();
   }
  }

 final void loadStage() {
  int stage;
  if(view.selectedIndex==0 && view.stageNo == 0)
   stage=0;
  else stage=view.selectedIndex;
  script=new ScriptRunner(this, stage);
  ScriptRunner.mainView=view;
  openStage(stage);
  // Mode and autoplay come first, and mode 0 never allows autoplay.
  mode=stageFile.readByte();
  hasAutoPlay=(stageFile.readByte() == 1);
  if (mode==0)
   hasAutoPlay=false;
  int i, j;
  stageFile.readByte();
  stageFile.readByte();
  stageFile.readString();
  stageFile.readString();
  byte b = stageFile.readByte();
  // The byte after the two strings names the base icon; the three lane-type bytes after it were
  // already read by the constructor and are skipped here.
  opIcon=GameCanvas.loadBitmap("img/op"+b+".png");
  for (i=0; i<3; i++) {
   b=stageFile.readByte();
   }
  // Current and cap start equal, so effects can only restore mana up to the starting amount.
  manaPool[1]=manaPool[0]=stageFile.readInt()+
   (bonusScale*view.skillCounts[0][2]);
  resources[1]=resources[0]=stageFile.readInt();
  if ((mode>0 && mode<4) || mode==6) {
   resources[0] = resources[1] = 99999;
   waveCounter=0;
  }
  script.slotCount=0;
  for(i=0; i<10; i++) {
   MainView.doNothing();
   // Each entry is two bytes. A negative first byte marks an empty entry, but its second byte is
   // still read to keep the record offset.
   j=stageFile.readByte();
   if(j>=0) {
    j+=stageFile.readByte()<<8;
    script.skills[i]=new Skill(j&255, j>>8&255);
    script.slotCount++;
    script.skills[i].loadEffect();
   } else stageFile.readByte();
   if(i < 7) {
    if (view.gameState.slots[i]!=null)
     view.gameState.slots[i].loadEffect();
    }
  }
  for(i=0; i<3; i++)
   cooldowns[i]=stageFile.readShort();
  basePoint = new Point();
  basePoint.posX = MainView.designWidth-124;
  basePoint.posY = MainView.halfHeight-136;
  // Mode 4 shows all three counters regardless of equipped skills.
  if (mode==4) {
   slotTypes[0]=0;
   slotTypes[1]=1;
   slotTypes[2]=2;
  }
 }

}
