/*
 * Holds a label, subtext and selection flag; setSoundOn sets music track 1 or 0.
 */
package velnerel.game.HeroTactics2;

public final class Toggle {

    public String subtext = "";
    public boolean selected = false;
    public String text;

    public static void setSoundOn(boolean on) {
        MusicPlayer.currentTrack = on ? 1 : 0;
    }
}
