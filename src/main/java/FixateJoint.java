/**
 * Represents a rigid joint.
 */
final class FixateJoint extends Joint {
	/**
	 * The linear impulse summed over the velocity passes; prepare reapplies it to both bodies
	 * before the next passes.
	 */
	private Vec2 accumulatedImpulse;
	/**
	 * Inverse of the 2x2 effective mass at the anchors; it maps a relative anchor velocity or
	 * offset to an impulse, and prepare and solvePosition rebuild it.
	 */
	private AffineMatrix massMatrix;
	/**
	 * Turns a difference in angular velocity into a torque impulse shared by the two bodies.
	 */
	private float axialMass;

	/**
	 * Fixed at construction; solvePosition turns the bodies back toward this angle difference.
	 */
	private float referenceAngle;

	/**
	 * The torque impulse summed over the velocity passes, reapplied in prepare like the linear
	 * impulse.
	 */
	private float angularImpulse;

	private KRCR world;

	FixateJoint(final KRCR world, final Body bodyA, final Body bodyB, final float anchorAX, final float anchorAY,
			final float anchorBX, final float anchorBY) {
		super(world);

		this.world = world;

		this.bodyA = bodyA;
		this.bodyB = bodyB;

		localAnchorA = new Vec2(world, anchorAX, anchorAY);
		localAnchorB = new Vec2(world, anchorBX, anchorBY);

		// Applying the transpose of each body's current rotation brings the given offsets into the
		// body's own frame, so later transforms by the rotation keep the anchors fixed to the
		// turning bodies.
		this.bodyA.renderer.transpose().transformInPlace(localAnchorA);

		this.bodyB.renderer.transpose().transformInPlace(localAnchorB);

		r1 = this.bodyA.renderer.transform(localAnchorA).plus(this.bodyA.position);

		r2 = this.bodyB.renderer.transform(localAnchorB).plus(this.bodyB.position);

		type = JointType.JOINT_FIXATE;

		// Bodies already at different angles keep that difference; for example, 0.5 and 0.2 hold a
		// 0.3 offset.
		referenceAngle = this.bodyB.angle - this.bodyA.angle;

		accumulatedImpulse = new Vec2(world);
	}

	/* Initializes the joint constraint. */
	@Override
	final void prepare() {
		// Transform the local anchor by the rotation matrix.
		final Vec2 rotatedAnchorA = bodyA.renderer.transform(localAnchorA);
		final Vec2 rotatedAnchorB = bodyB.renderer.transform(localAnchorB);

		// The position of the joint.
		r1.set(rotatedAnchorA.x + bodyA.position.x, rotatedAnchorA.y + bodyA.position.y);
		r2.set(rotatedAnchorB.x + bodyB.position.x, rotatedAnchorB.y + bodyB.position.y);

		// Calculate mass matrix.
		massMatrix = new AffineMatrix(world, bodyA.inverseMass + bodyB.inverseMass, 0, 0, bodyA.inverseMass
				+ bodyB.inverseMass);
		// Each offset anchor adds inverseInertia times [ry², -rx·ry; -rx·ry, rx²]; with no
		// rotation terms and inverse masses of 1 each, the matrix is diag(2, 2) and inverts to
		// diag(0.5, 0.5).
		massMatrix.add(new AffineMatrix(world, bodyA.inverseInertia * rotatedAnchorA.y * rotatedAnchorA.y, -bodyA.inverseInertia
				* rotatedAnchorA.x * rotatedAnchorA.y, -bodyA.inverseInertia * rotatedAnchorA.x * rotatedAnchorA.y, bodyA.inverseInertia
				* rotatedAnchorA.x * rotatedAnchorA.x));
		massMatrix.add(new AffineMatrix(world, bodyB.inverseInertia * rotatedAnchorB.y * rotatedAnchorB.y, -bodyB.inverseInertia
				* rotatedAnchorB.x * rotatedAnchorB.y, -bodyB.inverseInertia * rotatedAnchorB.x * rotatedAnchorB.y, bodyB.inverseInertia
				* rotatedAnchorB.x * rotatedAnchorB.x));
		massMatrix.invert();

		// With both inverseInertia values zero, as for two static circles, this is infinite.
		axialMass = 1 / (bodyA.inverseInertia + bodyB.inverseInertia);

		// Apply the accumulated impulse.
		bodyA.addForceAt(accumulatedImpulse, r1);
		// Body B always gets the opposite impulse and torque, so the pair's total momentum is
		// kept.
		bodyB.addForceAt(accumulatedImpulse.negated(), r2);

		bodyA.addTorque(angularImpulse);
		bodyB.addTorque(-angularImpulse);
	}

	/* Solves velocity constraints. */
	@Override
	final void solveVelocity(final float dt) {
		final Vec2 rotatedAnchorA = bodyA.renderer.transform(localAnchorA);
		final Vec2 rotatedAnchorB = bodyB.renderer.transform(localAnchorB);

		// Calculate the relative velocity of the two anchor points.
		final Vec2 rv = bodyA.velocity.copy();
		rv.subtractLocal(bodyB.velocity);
		// Each anchor moves at v + ω × r, which is (vx − ω·ry, vy + ω·rx); A's anchor velocity
		// minus B's gives the drift to cancel.
		rv.x += -bodyA.angularVelocity * rotatedAnchorA.y;
		rv.y += bodyA.angularVelocity * rotatedAnchorA.x;
		rv.x -= -bodyB.angularVelocity * rotatedAnchorB.y;
		rv.y -= bodyB.angularVelocity * rotatedAnchorB.x;

		// Compute the impulse on the anchor.
		final Vec2 impulse = massMatrix.transform(rv).negated();

		// Accumulate the new impulse.
		accumulatedImpulse.addLocal(impulse);

		bodyA.addForceAt(impulse, r1);
		bodyB.addForceAt(impulse.negated(), r2);

		final float relativeAngularVelocity = bodyB.angularVelocity - bodyA.angularVelocity;
		// With inverse inertias of 1 each, axialMass is 0.5, so ωB = 1 and ωA = 0 give an impulse
		// of 0.5 that speeds A up and slows B.
		final float impulseA = relativeAngularVelocity * axialMass;

		// Accumulate the new angular impulse.
		angularImpulse += impulseA;

		bodyA.addTorque(impulseA);
		bodyB.addTorque(-impulseA);
	}

	/* Iteratively corrects the positional and angular error. */
	@Override
	final void solvePosition() {
		final Vec2 rotatedAnchorA = bodyA.renderer.transform(localAnchorA);
		final Vec2 rotatedAnchorB = bodyB.renderer.transform(localAnchorB);

		// Set the position of the joint.
		r1.set(rotatedAnchorA.x + bodyA.position.x, rotatedAnchorA.y + bodyA.position.y);
		r2.set(rotatedAnchorB.x + bodyB.position.x, rotatedAnchorB.y + bodyB.position.y);

		// Positional error for angles must be small.
		final float angleError = bodyB.angle - bodyA.angle - referenceAngle;
		final float MAX_ANG_ERROR = 0.17f;

		// Clamp angle error to [-MAX_ANG_ERROR, MAX_ANG_ERROR].
		final float impulseA = (angleError > MAX_ANG_ERROR ? MAX_ANG_ERROR : angleError < -MAX_ANG_ERROR ? -MAX_ANG_ERROR
				: angleError) * axialMass;

		bodyA.addRotation(impulseA);
		bodyB.addRotation(-impulseA);

		// The matrix is rebuilt from the anchors found at the start of this pass, before the
		// rotations above change.
		massMatrix = new AffineMatrix(world, bodyA.inverseMass + bodyB.inverseMass, 0, 0, bodyA.inverseMass
				+ bodyB.inverseMass);
		massMatrix.add(new AffineMatrix(world, bodyA.inverseInertia * rotatedAnchorA.y * rotatedAnchorA.y, -bodyA.inverseInertia
				* rotatedAnchorA.x * rotatedAnchorA.y, -bodyA.inverseInertia * rotatedAnchorA.x * rotatedAnchorA.y, bodyA.inverseInertia
				* rotatedAnchorA.x * rotatedAnchorA.x));
		massMatrix.add(new AffineMatrix(world, bodyB.inverseInertia * rotatedAnchorB.y * rotatedAnchorB.y, -bodyB.inverseInertia
				* rotatedAnchorB.x * rotatedAnchorB.y, -bodyB.inverseInertia * rotatedAnchorB.x * rotatedAnchorB.y, bodyB.inverseInertia
				* rotatedAnchorB.x * rotatedAnchorB.x));
		massMatrix.invert();

		// Calculate the distance between the two anchors.
		final Vec2 vFrom2To1 = r2.minus(r1);
		final float distance = vFrom2To1.length();

		vFrom2To1.normalize();

		final float positionError = KRCR.clampNonNegative(distance - 0.002f, 0.0f);

		vFrom2To1.scaleLocal(positionError);

		// Large gaps are capped: a distance of 1 gives an error of 0.998, which is cut to length
		// 0.2.
		if (distance > 0.2f) {
			vFrom2To1.normalize();
			vFrom2To1.scaleLocal(0.2f);
		}

		massMatrix.transformInPlace(vFrom2To1);

		bodyA.addForceAtCenter(vFrom2To1, r1);
		bodyB.addForceAtCenter(vFrom2To1.negated(), r2);

		// The angles were changed by addRotation, so each body's rotation is refreshed before the
		// next use.
		bodyA.updateRotation();
		bodyB.updateRotation();
	}

	/* Checks if the joint is broken. */
	@Override
	final void checkBreak() {
		final Vec2 rotatedAnchorA = bodyA.renderer.transform(localAnchorA);
		final Vec2 rotatedAnchorB = bodyB.renderer.transform(localAnchorB);

		// Set the position of the joints.
		r1.set(rotatedAnchorA.x + bodyA.position.x, rotatedAnchorA.y + bodyA.position.y);
		r2.set(rotatedAnchorB.x + bodyB.position.x, rotatedAnchorB.y + bodyB.position.y);

		// Two static bodies cannot be moved by the joint, so the joint breaks, just as it does
		// when either body is removed.
		if (bodyA.removed || bodyB.removed || bodyA.isStatic && bodyB.isStatic) {
			broken = true;
		}
	}
}
