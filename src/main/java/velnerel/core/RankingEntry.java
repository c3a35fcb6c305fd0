/*
 * One ranking row: a rank, a masked display name and points.
 */
package velnerel.core;

public final class RankingEntry {
	public String name;
	public int points;
	public int rank;
}
