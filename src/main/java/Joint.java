/**
 * Represents the base class for general, persistent joints.
 */
abstract class Joint {

	/** The type of the joint. */
	JointType type = JointType.JOINT_NULL;

	/** The anchor point, in local coordinates, on both bodies. */
	Vec2 localAnchorA;

	Vec2 localAnchorB;

	/**
	 * r1 and r2 hold world-space anchor points recomputed in prepare, solvePosition and
	 * checkBreak; DragJoint never sets bodyB.
	 */
	Vec2 r1;

	Vec2 r2;

	/** The first body that the joint refers to. */
	Body bodyA;

	/** The second body that the joint refers to. */
	Body bodyB;

	/** Indicates if the joint broke. */
	boolean broken;

	/** Abstract method to pre-compute constants before solving. */
	abstract void prepare();

	/** Abstract method to solve for velocity. */
	abstract void solveVelocity(float dt);

	/** Abstract method to iteratively solve an alternate position formulation. */
	abstract void solvePosition();

	/** Abstract method to check the joint has broken. */
	abstract void checkBreak();

	Joint(KRCR world) {
	}
}
