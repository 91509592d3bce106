/**
 * Holds the four broadphase edges of one body's bounding box.
 */
final class Contact {
    
	AABB bounds;
    ContactEdge minXEdge, minYEdge, maxXEdge, maxYEdge;
    EdgeList edges;
    boolean registered;
    
    final KRCR world;

    Contact(KRCR world) {
    	this.world = world;
    }
}
