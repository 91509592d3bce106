/**
 * The kinds of joints.
 */
enum JointType {
	/**
	 * JOINT_NULL remains the type until a subclass constructor sets its own.
	 */
	JOINT_REVOLUTE, JOINT_FIXATE, JOINT_DRAG, JOINT_NULL
}
