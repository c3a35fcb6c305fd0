/*
 * Dialog button listener that ends the process with System.exit(1), no matter which button was
 * clicked.
 */
package velnerel.game.HeroTactics2;

import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        System.exit(1);
    }
}
