/*
 * Plain holder of a kind, a phase starting at 0, an eleven-entry value array, a position, a timer
 * and seven two-entry int arrays.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.Point;
import velnerel.core.TickTimer;

public final class Stats {

    byte flag;
    TickTimer timer;
    int kind;
    int phase;
    int[] values = new int[11];
    Point position = new Point();
    int[] hpArr = new int[2];
    int[] atkArr = new int[2];
    int[] defArr = new int[2];
    int[] spdArr = new int[2];
    int[] magArr = new int[2];
    int[] resArr = new int[2];
    int[] ampArr = new int[2];

    public Stats(int kind) {
        this.kind = kind;
        this.phase = 0;
    }
}
