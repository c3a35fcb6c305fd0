/*
 * Shows three full-screen frames in turn, then a two-button choice. onTouch only records a tap of
 * type 1, and at depth 2 also passes the touch to the button grid. onDraw consumes the tap and
 * steps depth up by one until it reaches 2. After that it acts on a pressed button: the first
 * switches to scene 5, the second posts message 3 with productId to the main view's handler.
 */
package velnerel.game.HeroTactics2;

import android.graphics.Bitmap;
import android.os.Message;
import velnerel.core.ButtonGrid;
import velnerel.core.GameCanvas;
import velnerel.core.GameObject;
import velnerel.core.ImageButton;

public final class PurchaseScreen extends GameObject {
	public static String productId = "APP_ID_PLACEHOLDER";
	Bitmap[] frames = new Bitmap[3];
	ButtonGrid buttons;
	boolean tapped = false;
	PurchaseScreen() {
		this.mainView.doNothing();
		for(int i=0;i<3;i++)
			this.frames[i] = GameCanvas.loadBitmap("img/f"+i+".png");
		this.buttons = new ButtonGrid(5,0,0,
		this.mainView.designWidth,this.mainView.designHeight,
		1,2);
		for(int i1 = 0;i1<2;i1++) {
			ImageButton b = this.buttons.getCell(i1);
			if(i1==0) {
				// The left cell spans halfWidth-320 to halfWidth-3 and the right one starts at
				// halfWidth, both 124 pixels from the top.
				b.bounds.left = this.mainView.halfWidth-320;
				b.bounds.top = 124;
				b.bounds.width = 317;
				b.bounds.height = 137;
			} else {
				b.bounds.left = this.mainView.halfWidth;
				b.bounds.top = 124;
				b.bounds.width = 317;
				b.bounds.height = 137;
			}
		}
		this.depth=0;
		this.tapped=false;
	}

	@Override
	public void setDepth(int depth) {
		if(depth>=0)
			this.depth = depth;
	}

	@Override
	public void onTouch(int type, int x, int y) {
		if(type==1) {
			tapped=true;
		}
		if(this.depth==2)
			this.buttons.onTouch(type,x,y);
	}

	@SuppressWarnings("static-access")
	@Override
	public void onDraw(GameCanvas g) {
		g.drawBitmapAt(frames[depth],0,0);
		if(tapped) {
			if(depth<2) {
				depth++;
			} else {
				if(this.buttons.takeEvent()==1) {
					if(this.buttons.selectedCell==0) {
						mainView.changeScene(5);
					} else { 
						this.mainView.handler.sendMessage(Message.obtain(this.mainView.handler,3,productId));
					}
				}
			}
			tapped = false;
		}
	}

}
