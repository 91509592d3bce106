/**
 * One side of a body's bounding box on one axis: its coordinate, and whether it opens (min side) or
 * closes (max side) the body's interval.
 */
final class ContactEdge {
	
    Body body;
    Contact contact;
    float coordinate;
    boolean opening;
    
    ContactEdge(KRCR world, Body body, Contact contact, float coordinate, boolean opening) {
        this.body = body;
        this.contact = contact;
        this.coordinate = coordinate;
        this.opening = opening;
    }
}
