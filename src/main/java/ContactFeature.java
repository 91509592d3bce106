/**
 * Represents a feature on a polygon.
 */
final class ContactFeature {

	/** The reference edge index on reference polygon. */
	int referenceEdge;

	/** The incident edge index on incident polygon. */
	int incidentEdge;

	/** The incident vertex index. */
	int incidentVertex;

	/** The flip value of the contact. */
	boolean flip;

	private KRCR world;

	ContactFeature(KRCR world) {
		this.world = world;
		incidentVertex = 0;
		incidentEdge = 0;
		referenceEdge = 0;
		flip = false;
	}

	ContactFeature(KRCR world, final int referenceEdge, final int incidentEdge,
			final int incidentVertex, final boolean flip) {
		this.world = world;
		this.referenceEdge = referenceEdge;
		this.incidentEdge = incidentEdge;
		this.incidentVertex = incidentVertex;
		this.flip = flip;
	}

	/**
	 * Hashes the same four fields that equals compares, so equal features get equal hashes; flip
	 * adds 0 when true and 1 when false, so an all-zero unflipped feature hashes 7 → 217 → 6727 →
	 * 208537 → 6464648.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;

		int result = 7;
		result = prime * result + referenceEdge;
		result = prime * result + incidentEdge;
		result = prime * result + incidentVertex;
		result = prime * result + (flip ? 0 : 1);

		return result;
	}

	/**
	 * Only the three indices and the flip flag decide equality; the world reference is ignored, so
	 * features from different worlds can still be equal.
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (obj instanceof ContactFeature) {
			final ContactFeature fp = (ContactFeature) obj;

			if (referenceEdge != fp.referenceEdge) {
				return false;
			}

			if (incidentEdge != fp.incidentEdge) {
				return false;
			}

			if (incidentVertex != fp.incidentVertex) {
				return false;
			}

			if (flip != fp.flip) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a separate feature with the same world and copies all four fields, so changing the
	 * copy leaves this one unchanged.
	 */
	@Override
	public final Object clone() {
		final ContactFeature fp = new ContactFeature(world);

		fp.referenceEdge = referenceEdge;
		fp.incidentEdge = incidentEdge;
		fp.incidentVertex = incidentVertex;
		fp.flip = flip;

		return fp;
	}
}
