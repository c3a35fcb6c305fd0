/*
 * Routes UI requests sent as Android Handler messages to the activity, switching on msg.what: show
 * a toast, start a purchase, open a store client app at a search or product page, place a phone
 * call, show dialog 1, or open a market search or details page. Requests that need text carry it
 * as a String in msg.obj. Store and market launches catch any exception and show a fixed long
 * toast instead.
 */
package velnerel.game.HeroTactics2;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ActionHandler extends Handler {
    final MainActivity activity;

    ActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Codes without a case, such as 6, are ignored. Cases 0 and 1 cast msg.obj outside any
        // try, so a non-String obj throws from handleMessage.
        switch (msg.what) {
            case 0: { // show toast
                // The text is whatever String the sender put in msg.obj.
                Toast toast = Toast.makeText(activity.getApplicationContext(), (String) msg.obj, 0);
                toast.setGravity(80, 0, 0);
                toast.show();
                break;
            }
            case 1: {
                // The purchase id is passed through unchanged; the activity decides what happens
                // with it.
                activity.requestPurchase((String) msg.obj);
                break;
            }
            case 2: { // T store search
                try {
                    // The intent targets one fixed package and class, so startActivity throws when
                    // that app is not installed, and the catch turns this into a toast.
                    Intent intent = new Intent();
                    intent.addFlags(536870912);
                    intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                    intent.setAction("COLLAB_ACTION");
                    // The URI extra is sent as the bytes of a string, not as a String, so the
                    // receiving app must read a byte array.
                    intent.putExtra("com.skt.skaf.COL.URI", "SEARCH_ACTION/0/Brightforge".getBytes());
                    intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), "TStore\uc6a9 \uc5b4\ud50c\uc774 \uc544\ub2d9\ub2c8\ub2e4.", 1).show();
                }
                break;
            }
            case 3: { // T store product
                try {
                    Intent intent = new Intent();
                    intent.addFlags(536870912);
                    intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                    intent.setAction("COLLAB_ACTION");
                    // The product id from msg.obj is appended after the slash, giving
                    // "PRODUCT_VIEW/<id>".
                    intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + ((String) msg.obj)).getBytes());
                    intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), "TStore\uc6a9 \uc5b4\ud50c\uc774 \uc544\ub2d9\ub2c8\ub2e4.", 1).show();
                }
                break;
            }
            case 4: { // call phone
                try {
                    // The number in msg.obj becomes a tel: URI, so "0101234" gives "tel:0101234".
                    Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + ((String) msg.obj)));
                    intent.setFlags(268435456);
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
                break;
            }
            case 5: { // show dialog
                // Dialog 1 is the one that RemoveDialogListener later removes.
                activity.showDialog(1);
                break;
            }
            case 7: { // android market search
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://search?q=pub:BRIGHTFORGE"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), "\uad6c\uae00\ub9c8\ucf13\uc6a9 \uc5b4\ud50c\uc774 \uc544\ub2d9\ub2c8\ub2e4.", 1).show();
                }
                break;
            }
            case 8: { // android market details
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // msg.obj is the package id appended to the details query.
                    intent.setData(Uri.parse("market://details?id=" + ((String) msg.obj)));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), "\uad6c\uae00\ub9c8\ucf13\uc6a9 \uc5b4\ud50c\uc774 \uc544\ub2d9\ub2c8\ub2e4.", 1).show();
                }
                break;
            }
        }
    }
}
