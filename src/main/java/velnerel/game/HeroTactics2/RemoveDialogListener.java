/*
 * Dialog button listener that removes dialog 1 from the activity, the same dialog id that
 * ActionHandler shows for message 5.
 */
package velnerel.game.HeroTactics2;

import android.content.DialogInterface;

final class RemoveDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RemoveDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(1);
    }
}
