/*
 * Counts ticks as the milliseconds since startTime divided by scale. Pausing freezes the elapsed
 * value, and resuming moves startTime so the paused time is skipped. advance returns true once for
 * each new tick, keeping the last tick seen in lastMark.
 */
package velnerel.core;

public final class TickTimer {
	public int scale;
	public int pausedElapsed;
	boolean paused;
	int lastMark;
	long startTime;

	public TickTimer(int scale) {
		this.paused = false;
		this.lastMark = 0;
		this.startTime = System.currentTimeMillis();
		this.scale = scale > 0 ? scale : 1;
	}

	/**
	 * Derives its value from the wall clock, not a random generator: with divisor 110 and range 0
	 * to 1 it alternates every 110 ms.
	 */
	public static int randomInRange(int min, int max, int divisor) {
		return (int)(System.currentTimeMillis() / divisor % (max - min + 1) + min);
	}

	public static int oscillate(int min, int max, int speed, TickTimer timer) {
		int val = 0;
		if (timer == null) {
			val = (int)(System.currentTimeMillis() / speed % ((max - min) * 2)) + min;
		} else {
			val = timer.getElapsed() / speed % ((max - min) * 2) + min;
		}
		// Reflects values above max to form a triangle wave. With min 0 and max 10, a raw value of
		// 14 gives 10 - 14 + 10 = 6.
		return val > max ? max - val + max : val;
	}

	public final void pause() {
		if (!this.paused) {
			this.pausedElapsed = (int)(System.currentTimeMillis() - this.startTime);
			this.paused = true;
		}
	}

	public final void seek(int amount) {
		this.startTime = System.currentTimeMillis() - this.scale * amount;
	}

	public final void resume() {
		if (this.paused) {
			this.paused = false;
			this.startTime = System.currentTimeMillis() - this.pausedElapsed;
		}
	}

	public final void setScale(int newScale) {
		int currentElapsed = this.getElapsed();
		// Moves startTime so the tick count stays the same. For example, 1600 ms at scale 800,
		// which is 2 ticks, becomes 60 ms at scale 30.
		this.startTime = System.currentTimeMillis() - currentElapsed * newScale / this.scale;
		this.scale = newScale > 0 ? newScale : 1;
	}

	public final void reset() {
		this.startTime = System.currentTimeMillis();
		this.paused = false;
		this.lastMark = 0;
	}

	public final int getTicks() {
		return this.getElapsed() / this.scale;
	}

	public final boolean advance() {
		int currentTick = this.getTicks();
		if (currentTick > this.lastMark) {
			this.lastMark = currentTick;
			return true;
		} else {
			return false;
		}
	}

	public final int getElapsed() {
		return this.paused ? this.pausedElapsed : (int)(System.currentTimeMillis() - this.startTime);
	}

	public final TickTimer copy() {
		TickTimer clone = new TickTimer(this.scale);
		clone.startTime = this.startTime;
		clone.pausedElapsed = this.pausedElapsed;
		clone.paused = this.paused;
		clone.lastMark = this.lastMark;
		return clone;
	}

	public final boolean isPaused() {
		return this.paused;
	}
}
