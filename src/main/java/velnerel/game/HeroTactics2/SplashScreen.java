/*
 * Runs the startup splash as a state machine on currentFrame, advanced from onDraw by draw counts
 * and the clock. State 0 plays the LogoRenderer animation for 101 draws. State 1 shows the logo
 * with a shaking lower band for 2.2 seconds, then jumps to state 4. State 4 shows the last image
 * for 2 seconds, calls loadProgress and moves to 5, which switches to scene 0. States 2 and 3, an
 * image with expanding jagged rings, are reached only through setDepth, and a touch in any state
 * below 4 calls loadProgress and skips to 5.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.RecordStore;
import velnerel.core.SoundPlayer;
import velnerel.core.Trig;

public final class SplashScreen extends GameObject {
	Bitmap[] images = new Bitmap[3];
	long startTime;
	/**
	 * Signed shake amplitudes for state 1; the index wraps modulo 9.
	 */
	final byte[] shakeOffsets = new byte[] {0, 41, 63, 55, 21, -21, -55, -63, -41};
	int totalFrames;
	int currentFrame;
	int centerX;
	int centerY;
	LogoRenderer effects;
	public SplashScreen() {
		mainView.lastScene = 5;
		images[0] = GameCanvas.loadBitmap("img/logo.png");
		images[1] = GameCanvas.loadBitmap("img/45wap.png");
		images[2] = GameCanvas.loadBitmap("img/allgr.png");
		currentFrame = 0;
		totalFrames = 0;
		centerX = mainView.designWidth/2;
		centerY = mainView.designHeight/2 - 73;
		effects = new LogoRenderer();
		effects.startTime =	-1;
	}

	@Override
	public void setDepth(int depth) {
		if(depth>=0)
			this.currentFrame = depth;
	}

	@Override
	public void onTouch(int type, int x, int y) {
		if(type==1&&currentFrame<4) {
			mainView.loadProgress();
			currentFrame=5;
		}
	}

	@Override
	public void onDraw(GameCanvas g) {
		new RecordStore();
		switch(currentFrame) {
		case -1:
			g.fillScreen(0xffffff);
			break;
		case 0:	
			g.fillScreen(0xffffff);
			if(totalFrames==0) {
				SoundPlayer.playEffect(14);
				g.fillScreen(0xffffff);
				GameCanvas.setColor(0);
			}
			totalFrames++;
			effects.draw(g);
			if(totalFrames>100) {
				currentFrame=1;
				startTime = System.currentTimeMillis()+2200;
			}
			break;
		case 1:
			g.fillScreen(0xffffff);
			g.drawBitmapAt(images[0],mainView.halfWidth-(images[0].getWidth()>>1),mainView.halfHeight-44);
			GameCanvas.setColor(0xffffff);
			g.fillRect(mainView.halfWidth-60,mainView.halfHeight,120,48);
			int m = Math.abs((int)System.currentTimeMillis());
			// Redraws the logo over the cleared band one row at a time, each row shifted by
			// shakeOffsets*i>>8, so lower rows shake more: row 47 with 63 shifts 11 pixels. The
			// index also depends on the clock, so the pattern changes every draw.
			for(int i=0;i<48;i++) {
				g.setClipRect(0,mainView.halfHeight+i,mainView.designWidth,1);
				g.drawBitmapAt(images[0],
				mainView.halfWidth-(images[0].getWidth()>>1)+((shakeOffsets[(m+i)%9]*i)>>8),
				mainView.halfHeight-44);
			}
			if(startTime<System.currentTimeMillis()) {
				currentFrame=4;
				startTime = System.currentTimeMillis();
			}
			break;
		case 2:
			startTime = System.currentTimeMillis();
			SoundPlayer.playEffect(15);
			g.drawBitmapAt(images[1],mainView.designWidth/2-(images[1].getWidth()>>1),mainView.designHeight/2-(images[1].getHeight()>>1)+50);
			currentFrame++;
			break;
		case 3:
			g.fillScreen(0xffffff);
			g.drawBitmapAt(images[1],mainView.designWidth/2-(images[1].getWidth()>>1),mainView.designHeight/2-(images[1].getHeight()>>1)+50);
			long elapsed = System.currentTimeMillis()-startTime;
			int e = (int)(elapsed)/10;
			// jagged rings: each point alternates between the inner and the outer radius
			for(int i=0;i<5;i++) {
				// Ring radii grow with time: after 1000 ms e is 100, so ring 0 alternates between
				// 100 and 110.
				int innerRadius = ((i+10)*e)/10;
				int outerRadius = ((i+11)*e)/10;
				int x0 = 0;
				int y0 = 0;
				int firstX = 0;
				int firstY = 0;
				GameCanvas.setColor(0x846ee4);
				int x1 = 0;
				int y1 = 0;
				int angle = 0;
				int radius = innerRadius;
				while(angle<360) {
					radius = (radius==innerRadius) ? outerRadius : innerRadius;
					x0 = (Trig.cos(angle)*radius)>>10;
					y0 = (Trig.sin(angle)*radius)>>10;
					if(angle>0) {
						g.drawLineSegment(x1+centerX,y1+centerY,centerX+x0,centerY+y0);
					} else {
						firstY = y0;
						firstX = x0;
					}
					// Random 15 to 45 degree steps make each ring differently jagged on every
					// draw; the line after the loop closes the ring back to its first point.
					angle += Trig.randomRange(15,45);
					y1 = y0;
					x1 = x0;
				}
				g.drawLineSegment(centerX+firstX,centerY+firstY,centerX+x0,centerY+y0);
			}
			if(elapsed>3500) {
				currentFrame++;
				startTime = System.currentTimeMillis();
			}
			break;
		case 4:
			g.fillScreen(0xffffff);
			g.drawBitmapAt(images[2],
			mainView.designWidth/2-(images[2].getWidth()>>1),
			mainView.designHeight/2-(images[2].getHeight()>>1));
			if(System.currentTimeMillis()-startTime>2000) {
				mainView.loadProgress();
				currentFrame++;
			}
			break;
		case 5:
			mainView.changeScene(0);
			return;
		default:
			break;
		}
		g.resetClip();
	}

}
