/**
 * Holds the edge records for the two bodies of one contact.
 */
final class Contact {
    
	AABB fixture;
    ContactEdge bodyAEdge, bodyBEdge, prevEdge, nextEdge;
    EdgeList edges;
    boolean touching;
    
    final KRCR world;

    Contact(KRCR world) {
    	this.world = world;
    }
}
