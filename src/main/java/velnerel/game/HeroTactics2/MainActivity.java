/*
 * Main game activity. After its superclasses have set up the exchanger and billing, it inflates
 * the main layout, publishes its handler and itself through static fields, and runs a Chartboost
 * session whose start, stop and destroy calls follow the activity's own. A purchase begins by
 * storing a fresh pending Toggle and a preset error message, then asking the billing helper to
 * start payment with the inherited paymentListener. Dialogs 0, 1 and 10 are built on demand, and
 * pause and resume are forwarded to the MainView.
 */
package velnerel.game.HeroTactics2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.chartboost.sdk.Chartboost;

import java.util.UUID;

public class MainActivity extends BillingActivity {
	
	public static MainActivity instance = null;
	static Handler mainHandler;
	public Handler uiHandler = new ActionHandler(this);

    static public String adIdPrimary = "YOUR_TSTORE_APP_ID";
    static public String adIdSecondary = "YOUR_PRODUCT_ID_1";
    static public String adIdTertiary = "YOUR_PRODUCT_ID_2";
	
	protected MainView mainView;
	
	public Chartboost chartboost;
	
	public final void requestPurchase(String p) {
		
		Toggle t = new Toggle();
		t.text = p; t.subtext = "";
		// Any earlier pending purchase is replaced; selected starts false and subtext is set to a
		// random UUID string.
		pendingPurchase = t;
		pendingPurchase.selected = false;
		pendingPurchase.subtext = UUID.randomUUID().toString();
		
		// Set before payment starts, so dialog 0 or 10 created during the purchase shows this
		// error text.
		alertMessage = "결제 과정에서 오류가 발생했습니다.\r\n잠시 후 다시 시도 해주십시오.";
		billingClient.startPayment(paymentListener);
	}
	
    @Override
    public void onBackPressed() {
         // Let Chartboost handle the back key first
    	if (!this.chartboost.onBackPressed())
    		mainView.requestExit();
 	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mainHandler and MainView.handler get the same uiHandler, giving static code a route back
		// to this activity.
		mainHandler = uiHandler;
		setContentView(R.layout.main);
		mainView = (MainView) findViewById(R.id.mainview);
		MainView.handler = uiHandler;
		MainView.paused = false;
		
		//Chartboost
		this.chartboost = Chartboost.sharedChartboost();
        this.chartboost.onCreate(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", null);
		this.chartboost.startSession();
		this.chartboost.showInterstitial();
		
		// Assigned last, once the view and Chartboost are ready.
		instance = this;
	}
	
    static public String alertMessage;
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
    	// Ids 0 and 10 read alertMessage when the dialog is first built; any other id returns
    	// null.
    	switch(id) {
    	case 0:
    	   dialog =  new AlertDialog.Builder(this).setTitle("알 림").setMessage(alertMessage).setPositiveButton("확인", new ExitListener(this)).setCancelable(false).create();
    	   break;
    	case 1:
    		dialog = new AlertDialog.Builder(this).setTitle("게임종료").setMessage("히어로택틱스2를  종료하시겠습니까?").setCancelable(false).setPositiveButton("예", new ExitConfirmListener(this)).setNegativeButton("아니오", new CancelListener(this)).create();
    		break;
    	case 10:
    		dialog =  new AlertDialog.Builder(this).setTitle("알림").setMessage(alertMessage).setCancelable(false).setPositiveButton("확인", new RemoveDialogListener(this)).create();
    		break;
    	default:
    		dialog = null;
    		break;
    	}
    	return dialog;
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// mainView receives a key only when the superclass leaves it unhandled, which never
		// happens for back.
		return ( super.onKeyDown(keyCode, event) || mainView.onKeyDown(keyCode, event) );
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    this.chartboost.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	    this.chartboost.onStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.chartboost.onDestroy(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mainView.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mainView.pause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
