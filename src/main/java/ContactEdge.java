/**
 * One body's side of a contact. separation and touching are copied at creation.
 */
final class ContactEdge {
	
    Body body;
    Contact contact;
    float separation;
    boolean touching;
    
    ContactEdge(KRCR world, Body body, Contact contact, float separation, boolean touching) {
        this.body = body;
        this.contact = contact;
        this.separation = separation;
        this.touching = touching;
    }
}
