package velnerel.core;

final class MapData {
	short layerA[][], layerB[][];
	byte flags[], mode;
	TickTimer sprites;
	byte cells[][];
}
