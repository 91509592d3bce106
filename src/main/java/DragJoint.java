/**
 * Represents a simple drag joint (or a damped spring).
 */
final class DragJoint extends Joint {
	private Vec2 relativeAnchor;

	private Vec2 accumulatedImpulse;
	private AffineMatrix massMatrix;

	private float length;

	private KRCR world;

	DragJoint(final KRCR world, final Body body, final float targetX, final float targetY) {
		super(world);
		this.world = world;

		bodyA = body;
		localAnchorA = new Vec2(world, targetX - bodyA.position.x, targetY - bodyA.position.y);

		// Multiplying by the transpose undoes the body's rotation, so the anchor is stored in body
		// space and rotated back each step.
		bodyA.renderer.transpose().transformInPlace(localAnchorA);

		r1 = bodyA.renderer.transform(localAnchorA).plus(bodyA.position);

		r2 = new Vec2(world, targetX, targetY);

		relativeAnchor = r1.minus(r2);
		relativeAnchor.normalize();
		accumulatedImpulse = new Vec2(world);

		type = JointType.JOINT_DRAG;
	}

	/* Initializes the joint constraint. */
	@Override
	final void prepare() {
		// Transform the local anchor by the rotation matrix.
		final Vec2 rotatedAnchor = bodyA.renderer.transform(localAnchorA);

		// The position of the joint.
		r1.set(rotatedAnchor.x + bodyA.position.x, rotatedAnchor.y + bodyA.position.y);

		// Find the relative anchor vector between the two bodies.
		relativeAnchor = r2.minus(r1);

		// The distance is taken before normalizing, because solveVelocity scales by it.
		length = relativeAnchor.length();

		relativeAnchor.normalize();

		// Calculate mass matrix.
		final AffineMatrix linearMass = new AffineMatrix(world, bodyA.inverseMass, 0, 0, bodyA.inverseMass);
		final AffineMatrix angularMass = new AffineMatrix(world, bodyA.inverseInertia * rotatedAnchor.y
				* rotatedAnchor.y, -bodyA.inverseInertia * rotatedAnchor.x * rotatedAnchor.y, -bodyA.inverseInertia
				* rotatedAnchor.x * rotatedAnchor.y, bodyA.inverseInertia * rotatedAnchor.x * rotatedAnchor.x);
		massMatrix = linearMass;
		massMatrix.add(angularMass);
		massMatrix.invert();

		// Dampen the angular velocity.
		bodyA.angularVelocity *= 0.95f;

		// Apply the accumulated impulse.
		bodyA.addForceAt(accumulatedImpulse, r1);
	}

	/* Solves the velocity constraint. */
	@Override
	final void solveVelocity(final float timeStep) {
		final Vec2 rotatedAnchor = bodyA.renderer.transform(localAnchorA);

		// Calculate the velocity of the anchor point.
		final Vec2 rv = bodyA.velocity.plus(new Vec2(rotatedAnchor.world, -bodyA.angularVelocity
				* rotatedAnchor.y, bodyA.angularVelocity * rotatedAnchor.x));

		// Compute the impulse that pulls the anchor towards the target.
		final Vec2 lambda = massMatrix.transform(relativeAnchor.scaled(length * 8.0f).minus(rv));

		// Calculate the maximum impulse that can be made.
		final float maxImpulse = bodyA.mass * 300.0f * timeStep;

		// Accumulate the impulse that will be applied.
		final Vec2 newImpulse = accumulatedImpulse.plus(lambda);

		// Clamp the newImpulse if its magnitude exceeds the maxImpulse.
		if (newImpulse.length() > maxImpulse) {
			newImpulse.normalize();
			newImpulse.scaleLocal(maxImpulse);
		}

		// Apply only the difference between the new and previous impulses.
		final Vec2 diff = newImpulse.minus(accumulatedImpulse);

		bodyA.addForceAt(diff, r1);

		// Accumulate the impulse.
		accumulatedImpulse = newImpulse;
	}

	/* Updates the anchor position. */
	@Override
	final void solvePosition() {
		// Find the joints' anchor points.
		final Vec2 rotatedAnchor = bodyA.renderer.transform(localAnchorA);

		// Set the position of the anchor point.
		r1.set(rotatedAnchor.x + bodyA.position.x, rotatedAnchor.y + bodyA.position.y);
	}

	/* Checks if the joint is broken. */
	@Override
	final void checkBreak() {
		// Find the joints' anchor points.
		final Vec2 rotatedAnchor = bodyA.renderer.transform(localAnchorA);

		// Set the position of the joints.
		r1.set(rotatedAnchor.x + bodyA.position.x, rotatedAnchor.y + bodyA.position.y);

		// A removed or static body breaks the joint.
		if (bodyA.removed || bodyA.isStatic) {
			broken = true;
		}
	}
}
