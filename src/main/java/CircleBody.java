/**
 * Represents a single circle body.
 */
final class CircleBody extends Body {

	/** The circle's radius. */
	float radius;

	/**
	 * Kept so that copy can build the new circle in the same world.
	 */
	private KRCR world;

	/* Constructs a circle of the given radius at the given position and angle. */
	CircleBody(final KRCR world, final float x, final float y, final float radius,
			final float angle, final boolean isStatic) {
		super(world);

		this.world = world;

		position.set(x, y);
		this.radius = radius;
		this.angle = angle;
		this.isStatic = isStatic;

		shapeType = BodyType.BODY_CIRCLE;

		// Calculate the mass properties of the circle.
		resize(density);

		// Initialize the bounding box.
		updateShape();
	}

	/* Recomputes the circle's mass properties for the given density. */
	@Override
	final void resize(final float density) {
		// A non-positive density is ignored, and the previous density and mass values stay in
		// place.
		if (density <= 0) {
			return;
		}

		this.density = density;

		// Static bodies keep zero in all four fields, so any term scaled by them adds nothing for
		// this body.
		if (isStatic) {
			inverseMass = 0;
			mass = 0;
			gravityScale = 0;
			torque = 0;
		} else {
			// Determine the inertia, mass and inverse mass using the circle's area.
			torque = radius * radius * 3.1415925f * density;
			// torque holds area times density; radius 1 and density 1 give about 3.1416, so
			// gravityScale is about 0.318.
			gravityScale = 1 / torque;
			// For the same circle this is about 1.257, giving an inverseMass of about 0.796.
			mass = 0.5f * 0.8f * torque * radius * radius;
			inverseMass = 1 / mass;
		}
	}

	/* Updates the bounding box. */
	@Override
	final void updateShape() {
		bounds.set(position.x - radius, position.y - radius, position.x + radius, position.y
				+ radius);
	}

	@Override
	public final Body copy() {
		// The copy is built at angle zero, then given this body's density and rotation.
		final Body b = new CircleBody(world, position.x, position.y, radius, 0.0f, isStatic);

		b.resize(density);
		b.setRotation(angle);
		b.angularVelocity = angularVelocity;
		b.velocity = velocity.copy();
		b.isKinematic = isKinematic;
		b.friction = friction;
		b.restitution = restitution;
		b.collidable = collidable;
		b.red = red;
		b.green = green;
		b.blue = blue;

		for (int i = 0; i < connectedBodies.size(); ++i) {
			b.linkTo((Body) connectedBodies.get(i));
		}

		return b;
	}
}
