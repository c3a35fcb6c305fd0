/*
 * Empty final subclass that only inherits what Constants provides.
 */
package velnerel.game.HeroTactics2;

import velnerel.core.Constants;

public final class GameScreen extends Constants {
}
