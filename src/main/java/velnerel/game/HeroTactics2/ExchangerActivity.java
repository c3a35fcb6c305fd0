/*
 * Base activity that starts the Metaps Exchanger when created and acts as its listener. While the
 * exchanger loads it shows a spinner that cannot be cancelled, and it closes that spinner once the
 * overlay is shown or reported as impossible. In the impossible case it also toasts the reason.
 * The back key is redirected to the exchanger's finish screen, and two click methods open the
 * full-screen overlay.
 */
package velnerel.game.HeroTactics2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.metaps.Exchanger;
import com.metaps.ExchangerListener;

public class ExchangerActivity extends Activity implements ExchangerListener {
	
	private ProgressDialog waitDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Exchanger.start(this, "YOUR_METAPS_APP_ID", 3, false);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	// Back always returns true here, so MainActivity's chained onKeyDown never passes a back
    	// key on to its view.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Exchanger.showFinishScreen(this, this, false);
    		handled = true;
    	} else {
    		handled = super.onKeyDown(keyCode, event);
    	}
		return handled;
    }

	@Override
	public void onDismiss(Activity activity, int action) {
		
	}

	@Override
	public void onShow(Activity activity) {
		// isShowing is checked, so a callback that arrives when no spinner is up does nothing.
		if(waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
	}

	@Override
	public boolean onShowNotPossible(Activity activity, int cause) {
		if(waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss();
		String causeDescription;
		// Known cause codes map to fixed texts, and any other value is shown with its number; for
		// example, 7 gives "Cause unknown (7)".
		if (cause == 0) {
			causeDescription = "No application to display";
		} else if (cause == 2) {
			causeDescription = "All applications to display are installed on this device";
		} else if (cause == 1) {
			causeDescription = "UI changed";
		} else if (cause == 3) {
			causeDescription = "Not yet fully loaded";
		} else {
			causeDescription = "Cause unknown (" + cause + ")";
		}
		Toast toast = Toast.makeText(activity, "Overlay can't be shown : " + causeDescription, Toast.LENGTH_SHORT);
		toast.show();
		return false;
	}

	@Override
	public void onStartWaiting(Activity activity) {
		// A new dialog is made only when none is showing, so repeated wait callbacks don't stack
		// spinners.
		if(waitDialog == null || !waitDialog.isShowing()) {
			waitDialog = new ProgressDialog(activity);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage("Loading...");
			waitDialog.setCancelable(false);
			waitDialog.show();
		}
	}

    /**
     * Both public methods take a View so they can be bound as click handlers; the View is not
     * used. Only this one registers the activity as listener.
     */
    public void showFullScreenWith(View view) {
        Exchanger.showFullScreen(this, this, false);
    }

	public void showFullScreenWithout(View view) {
		Exchanger.showFullScreen(this, null, false);
	}
}
