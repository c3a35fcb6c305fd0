/*
 * Music control that does not play audio itself. play forwards the chosen track name through
 * MainView.sendToHandler, and the remaining methods report on currentTrack.
 */
package velnerel.game.HeroTactics2;

public final class MusicPlayer {
    final static String[] trackNames = new String[]{"ms_1000", "ms_4000"};
    static int currentTrack = -1;

    public static void play(int trackId) {
        // play always clears currentTrack, so isPlaying and isSecondTrack report false afterwards
        // unless other code sets it again.
        currentTrack = -1;
        MainView.sendToHandler(trackNames[trackId]);
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isPlaying() {
        return currentTrack >= 0;
    }

    public static boolean isSecondTrack() {
        return currentTrack == 1;
    }
}
