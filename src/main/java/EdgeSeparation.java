/**
 * Represents a separation for an edge.
 */
final class EdgeSeparation {
	/** The index of the edge that is the axis of separation. */
	int edgeIndex = -1;

	/** The largest separation on edge. */
	float separation = 0;
}
