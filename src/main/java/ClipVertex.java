/**
 * Represents an end point that is used for clipping.
 */
final class ClipVertex {
	/** The point. */
	Vec2 point;

	/** The feature that produced the clip vertex. */
	ContactFeature id;

	/**
	 * Both fields start as fresh objects bound to the detector's world.
	 */
	ClipVertex(final CollisionDetector detector) {
		point = new Vec2(detector.world);
		id = new ContactFeature(detector.world);
	}
}
