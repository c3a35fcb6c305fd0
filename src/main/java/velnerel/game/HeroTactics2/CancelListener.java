/*
 * Dialog button listener that cancels the dialog it is attached to and does nothing else.
 */
package velnerel.game.HeroTactics2;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
