/**
 * Represents a contact point.
 */
final class Contact2 {
	/** The position of the contact point. */
	Vec2 position;

	Vec2 localPoint1;

	Vec2 localPoint2;

	Vec2 tangent;

	Vec2 anchor;

	Vec2 closingVector;

	/** The contact normal. */
	Vec2 normal;

	Vec2 worldPoint;

	/** The separation of the contact, negative when the shapes overlap. */
	float separation;

	float friction;

	float restitution;

	float bias;

	float normalMass;

	float relativeVelocity;

	float tangentMass;

	/** Collision feature between two polygons. */
	ContactFeature id;

	/**
	 * Every vector and the id are created here, because callers write into position and normal
	 * with set and setFrom.
	 */
	Contact2(final KRCR world) {
		localPoint1 = new Vec2(world);
		localPoint2 = new Vec2(world);
		tangent = new Vec2(world);
		anchor = new Vec2(world);
		position = new Vec2(world);
		normal = new Vec2(world);
		worldPoint = new Vec2(world);
		closingVector = new Vec2(world);
		id = new ContactFeature(world);
	}
}
