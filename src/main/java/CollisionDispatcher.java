/**
 * Dispatches collision detection on the shape types of two bodies.
 */
final class CollisionDispatcher {

	private KRCR world;

	CollisionDispatcher(KRCR world) {
		this.world = world;
	}

	/* Finds the contact points between two shapes. */
	final int collide(final Body bodyA, final Body bodyB, final Contact2[] contacts) {
		// The number of manifolds found.
		int count = 0;

		final CollisionDetector detector = new CollisionDetector(world);
		// Set only when the polygon comes first, because collideCirclePolygon takes the circle
		// first.
		boolean flipped = false;

		switch (bodyA.shapeType) {
		case BODY_CIRCLE:
			switch (bodyB.shapeType) {
			case BODY_CIRCLE: {
				final CircleBody circleA = (CircleBody) bodyA;
				final CircleBody circleB = (CircleBody) bodyB;

				// The vector between the two centers.
				final Vec2 d = circleB.position.minus(circleA.position);
				final float distance = d.length();
				final float radii = circleA.radius + circleB.radius;

				// Touching counts as contact; radii 3 at distance 2.5 gives a separation of -0.5.
				if (distance <= radii) {
					final float penetration = radii - distance;

					d.normalize();
					// Coinciding centres give no direction, so B is taken to lie along +x.
					if (distance < 1.E-5f) {
						d.set(1, 0);
					}

					final Contact2 c = new Contact2(world);
					// The contact lies on A's surface toward B, and the normal points from B to A.
					c.position.set(circleA.position.x + d.x * circleA.radius, circleA.position.y + d.y
							* circleA.radius);
					c.normal.set(-d.x, -d.y);
					c.separation = -penetration;
					contacts[0] = c;

					count = 1;
				} else {
					count = 0;
				}

				break;
			}
			case BODY_POLYGON:
				count = detector.collideCirclePolygon(bodyA, bodyB, contacts);

				break;
			default:
				break;
			}

			break;
		case BODY_POLYGON:
			switch (bodyB.shapeType) {
			case BODY_CIRCLE:
				// Return the flipped numberOfContacts.
				count = detector.collideCirclePolygon(bodyB, bodyA, contacts);
				flipped = true;

				break;
			case BODY_POLYGON: {
				final Polygon polyA = (Polygon) bodyA;
				final Polygon polyB = (Polygon) bodyB;

				final EdgeSeparation separationA = detector.findMaxSeparation(polyA, polyB);
				final EdgeSeparation separationB = detector.findMaxSeparation(polyB, polyA);

				// A positive separation on either side means there is no contact.
				if (separationA.separation > 0 || separationB.separation > 0) {
					count = 0;
				} else {
					final Polygon reference;
					final Polygon incident;
					final int edge;
					final boolean flip;

					// Use the polygon with the larger separation as the reference.
					if (separationA.separation > separationB.separation + 1e-05f) {
						reference = polyA;
						incident = polyB;
						// Both separations are zero or less here, so edgeIndex is a real edge and
						// never the -1 marker.
						edge = separationA.edgeIndex;
						flip = false;
					} else {
						reference = polyB;
						incident = polyA;
						edge = separationB.edgeIndex;
						flip = true;
					}

					final Vec2 refNormal = reference.normals[edge];
					final Vec2 refTangent = new Vec2(world, -refNormal.y, refNormal.x);
					final Vec2[] refVertices = reference.worldVertices;

					// Find the incident edge whose normal is most opposed to the reference normal.
					final ClipVertex[] incidentEdge = new ClipVertex[2];
					float minDot = Float.POSITIVE_INFINITY;
					int firstIndex = -1;
					int secondIndex = -1;

					// The incident edge is the one whose normal is most opposed to the reference
					// normal.
					for (int i = 0; i < incident.vertexCount; ++i) {
						final float dot = refNormal.dot(incident.normals[i]);

						if (dot < minDot) {
							minDot = dot;
							firstIndex = i;
							secondIndex = (i + 1) % incident.vertexCount;
						}
					}

					incidentEdge[0] = new ClipVertex(detector);
					incidentEdge[0].point.setFrom(incident.worldVertices[firstIndex]);
					incidentEdge[0].id = new ContactFeature(world, edge, firstIndex, firstIndex, false);
					incidentEdge[1] = new ClipVertex(detector);
					incidentEdge[1].point.setFrom(incident.worldVertices[secondIndex]);
					incidentEdge[1].id = new ContactFeature(world, edge, firstIndex, secondIndex, false);

					// Clip the incident edge against the side planes of the reference edge.
					final ClipVertex[] clipped = detector.clipSegment(incidentEdge, refTangent.negated(),
							-refTangent.dot(refVertices[edge]));

					if (clipped == null) {
						count = 0;
					} else {
						final ClipVertex[] clippedTwice = detector.clipSegment(clipped, refTangent,
								refTangent.dot(refVertices[(edge + 1) % reference.vertexCount]));

						if (clippedTwice == null) {
							count = 0;
						} else {
							// In both branches the normal points from B toward A, as in the circle
							// pair case.
							final Vec2 contactNormal = flip ? refNormal : refNormal.negated();
							int contactCount = 0;

							// Keep the points that are below the reference edge.
							for (int i = 0; i < 2; ++i) {
								final float separation = refNormal.dot(clippedTwice[i].point)
										- refNormal.dot(refVertices[edge]);

								// Only points strictly below the reference edge become contacts,
								// so zero to two are written.
								if (separation < 0) {
									final Contact2 c = new Contact2(world);
									c.normal.setFrom(contactNormal);
									c.position.setFrom(clippedTwice[i].point);
									c.separation = separation;
									c.id = clippedTwice[i].id;
									c.id.flip = flip;
									contacts[contactCount] = c;
									contactCount++;
								}
							}

							count = contactCount;
						}
					}
				}

				break;
			}
			default:
				break;
			}

			break;
		default:
			break;
		}

		if (flipped) {
			for (int i = 0; i < count; ++i) {
				// Negating keeps the normals in the caller's A to B order, and the rebuilt id
				// swaps the reference and incident edges.
				contacts[i].normal.negate();
				contacts[i].id = new ContactFeature(world, contacts[i].id.incidentEdge, contacts[i].id.referenceEdge,
						contacts[i].id.incidentVertex, contacts[i].id.flip);
			}

			return count;
		}

		return count;
	}
}
