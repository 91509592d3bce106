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
		setDensity(density);

		// Initialize the bounding box.
		updateShape();
	}

	/* Recomputes the circle's mass properties for the given density. */
	@Override
	final void setDensity(final float density) {
		// A non-positive density is ignored, and the previous density and mass values stay in
		// place.
		if (density <= 0) {
			return;
		}

		this.density = density;

		// Static bodies keep zero in all four fields, so any term scaled by them adds nothing for
		// this body.
		if (isStatic) {
			inverseInertia = 0;
			inertia = 0;
			inverseMass = 0;
			mass = 0;
		} else {
			// Determine the inertia, mass and inverse mass using the circle's area.
			mass = radius * radius * 3.1415925f * density;
			// Radius 1 and density 1 give a mass of about 3.1416, so inverseMass is about 0.318.
			inverseMass = 1 / mass;
			// For the same circle this is about 1.257, giving an inverseInertia of about 0.796.
			inertia = 0.5f * 0.8f * mass * radius * radius;
			inverseInertia = 1 / inertia;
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

		b.setDensity(density);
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
