/*
 * Groups per-piece coordinate, count and image arrays with a frame count and a TickTimer.
 */
package velnerel.core;

final class MapData {
	short pieceX[][], pieceY[][];
	byte pieceCounts[], frameCount;
	TickTimer timer;
	byte pieceImages[][];
}
