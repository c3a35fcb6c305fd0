/*
 * Dialog button listener that ends the whole process with exit status 1 when the button is
 * pressed.
 */
package velnerel.game.HeroTactics2;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        System.exit(1);
    }
}
