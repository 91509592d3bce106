/**
 * Represents a contact point.
 */
final class Contact2 {
	/** The position of the contact point. */
	Vec2 position;

	/** The contact point relative to each body's center, in world orientation. */
	Vec2 offsetA;

	Vec2 offsetB;

	/** The contact point in each body's own frame. */
	Vec2 localPointA;

	Vec2 localPointB;

	/** The velocity of A's point minus B's point. */
	Vec2 relativeVelocity;

	/** The contact normal. */
	Vec2 normal;

	Vec2 tangent;

	/** The separation of the contact, negative when the shapes overlap. */
	float separation;

	/** The effective mass along the normal. */
	float normalMass;

	/** The impulse gathered by the position passes of one step. */
	float positionImpulse;

	float bias;

	/** The impulse gathered along the normal, kept for warm starting. */
	float normalImpulse;

	/** The effective mass along the tangent. */
	float tangentMass;

	/** The impulse gathered along the tangent, kept for warm starting. */
	float tangentImpulse;

	/** Collision feature between two polygons. */
	ContactFeature id;

	/**
	 * Every vector and the id are created here, because callers write into position and normal
	 * with set and setFrom.
	 */
	Contact2(final KRCR world) {
		offsetA = new Vec2(world);
		offsetB = new Vec2(world);
		localPointA = new Vec2(world);
		localPointB = new Vec2(world);
		position = new Vec2(world);
		normal = new Vec2(world);
		tangent = new Vec2(world);
		relativeVelocity = new Vec2(world);
		id = new ContactFeature(world);
	}
}
