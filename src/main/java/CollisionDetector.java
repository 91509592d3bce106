/**
 * The namespace for collision detectors.
 */
final class CollisionDetector {
	final KRCR world;

	CollisionDetector(final KRCR world) {
		this.world = world;
	}

	/* Finds the contact points between a circle and a polygon. */
	final int collideCirclePolygon(final Body circleBody, final Body polygonBody,
			final Contact2[] contacts) {
		// Set A to the circle and B to the polygon.
		final CircleBody a = (CircleBody) circleBody;
		final Polygon b = (Polygon) polygonBody;

		// Find the separating axis.
		float separation = Float.POSITIVE_INFINITY;
		// Stays -1 when no edge both faces the center's projection and lies within the radius.
		int index = -1;

		final Vec2[] vertices = b.worldVertices;
		final int vertexCount = b.vertexCount;

		final Vec2 closestNormal = new Vec2(world);
		final Vec2 normal = new Vec2(world);

		// Find the edge with the minimum separation to use
		// as our separating axis.
		for (int i = 0; i < vertexCount; ++i) {
			// Get the current vertex and the next vertex.
			final Vec2 v1 = vertices[i];
			// Wrapping the index adds the closing edge from the last vertex back to the first.
			final Vec2 v2 = vertices[(i + 1) % vertexCount];

			// Calculate the edge between the two vertices.
			final Vec2 edge = v2.minus(v1);

			// Calculate the edges' normal vector.
			normal.set(edge.y, -edge.x);
			// The normal is the edge direction turned clockwise, (edge.y, -edge.x), scaled to unit
			// length.
			normal.normalize();

			// Check for a separating axis.
			final Vec2 u1 = a.position.minus(v1);
			final Vec2 u2 = a.position.minus(v2);

			final float udu1 = u1.dot(edge);
			final float udu2 = u2.dot(edge);

			// Check if either point is in the voronoi region of an edge vertex.
			if (udu1 * udu2 > 0) {
				continue;
			}

			// Calculate the distance from the circle's center to the current edge.
			final float distance = KRCR.absFloat(u1.cross(edge)) / edge.length();

			// Check if our circle intersects the polygon edge.
			if (distance > a.radius) {
				continue;
			}

			// s is zero or negative here; radius 1 at distance 0.25 gives -0.75.
			final float s = distance - a.radius;

			// Save the edge that is closest to the center of the circle.
			if (separation > s) {
				separation = s;
				index = i;
				// The value is copied because normal is overwritten on the next pass.
				closestNormal.setFrom(normal);
			}
		}

		// Check if we managed to find a touching edge.
		if (index >= 0) {
			final Contact2 c = new Contact2(world);
			c.separation = separation;
			c.normal = closestNormal;
			// The contact sits on the circle's surface, one radius from the center against the
			// normal.
			c.position = a.position.minus(closestNormal.scaled(a.radius));
			contacts[0] = c;

			return 1;
		}

		// Otherwise, we are overlapping a vertex voronoi region.

		// Find the vertex with the minimum distance to the
		// circle's center and use that as our axis.
		separation = Float.POSITIVE_INFINITY;

		// The number of contacts.
		int contactCount = 0;

		// Check the vertices to find the vertex closest to the circle.
		for (int i = 0; i < vertexCount; ++i) {
			// Compute the distance to the this vertex.
			final Vec2 edge = a.position.minus(vertices[i]);

			// This holds the distance minus the radius; zero or less means the vertex touches the
			// circle.
			final float vertexSeparation = edge.length() - a.radius;

			// Skip vertices that the circle does not touch.
			if (vertexSeparation > 0) {
				continue;
			}

			// Check if we found a vertex that is closer to the circle.
			if (separation > vertexSeparation && contactCount < 2) {
				separation = vertexSeparation;

				final Contact2 c = new Contact2(world);
				c.separation = vertexSeparation;

				// Setup the contact's data.
				edge.normalize();
				c.normal = edge;
				c.position.set(a.position.x - edge.x * a.radius, a.position.y - edge.y * a.radius);
				contacts[contactCount++] = c;
			}
		}

		// Check if we found a vertex that touches the circle.
		if (contactCount > 0) {
			return contactCount;
		}

		// Check whether the circle's center lies inside of the polygon.
		boolean centerInside = true;

		// The center counts as inside only if it is left of, or on, every edge; the first edge
		// with it on the right ends the test.
		for (int i = 0; i < vertexCount; ++i) {
			// Obtain the edge of this vertex.
			final Vec2 a1 = vertices[i];
			final Vec2 a2 = vertices[(i + 1) % vertexCount];

			final float edgeX = a2.x - a1.x;
			final float edgeY = a2.y - a1.y;

			// The center relative to the edge's start vertex.
			final float x = a.position.x - a1.x;
			final float y = a.position.y - a1.y;

			if (edgeX * y - edgeY * x < 0) {
				centerInside = false;

				break;
			}
		}

		// Check if the circle's center was outside of the polygon.
		if (!centerInside) {
			return 0;
		}

		// Only negative s is accepted, so the largest one picks the edge nearest the center; an
		// edge with s exactly zero is never chosen.
		separation = Float.NEGATIVE_INFINITY;

		// Our end axis separation.
		Vec2 endNormal = null;

		// Our end contact position.
		Vec2 endPosition = null;

		final Vec2 edge = new Vec2(world);

		// Check every edge to find the closest edge to the circle.
		for (int i = 0; i < vertexCount; ++i) {
			// Get the edge of the current edge.
			final Vec2 v1 = vertices[i];
			final Vec2 v2 = vertices[(i + 1) % vertexCount];

			edge.setFrom(v2);
			edge.subtractLocal(v1);
			edge.normalize();

			// Compute the separation of the circle's center from the edge.
			final float s = a.position.minus(v1).cross(edge);

			// Check if this edge is closer to the circle's center.
			if (separation < s && s < 0.0) {
				separation = s;

				// Use the perpendicular of the edge as the normal.
				if (endNormal == null) {
					// The edge is normalized and turned clockwise, matching the first loop's
					// normals.
					endNormal = new Vec2(world, v2.x - v1.x, v2.y - v1.y);
				} else {
					endNormal.set(v2.x - v1.x, v2.y - v1.y);
				}

				endNormal.normalize();
				endNormal = new Vec2(world, endNormal.y, -endNormal.x);
				// This refers to the center vector itself; setFrom below copies it into the
				// contact.
				endPosition = a.position;
			}
		}

		// Check if the normal and position are invalid.
		if (endNormal == null || endPosition == null) {
			return 0;
		}

		// Setup the contact data.
		final Contact2 c = new Contact2(world);

		c.normal.setFrom(endNormal);
		c.position.setFrom(endPosition);
		c.separation = separation;
		contacts[0] = c;

		// Return the contact count.
		return 1;
	}

	/* Finds the separation between two polygons. */
	final EdgeSeparation findMaxSeparation(final Polygon polyA, final Polygon polyB) {
		final EdgeSeparation es = new EdgeSeparation();
		// d points from A's center to B's center.
		final Vec2 d = polyB.position.minus(polyA.position);

		// Find the normal with the farthest vertex.
		int aIndex = -1;
		// The A normal most aligned with d is only a starting guess; the walk below refines it. A
		// needs at least one vertex, or aIndex stays -1.
		float largestMaxDotNormal = Float.NEGATIVE_INFINITY;

		for (int i = 0; i < polyA.vertexCount; ++i) {
			final Vec2 normal = polyA.normals[i];
			final float dot = normal.dot(d);

			// Check if the dot product is greater than all of the
			// other dot products.
			if (dot > largestMaxDotNormal) {
				largestMaxDotNormal = dot;
				aIndex = i;
			}
		}

		// Compute the separation along the chosen edge of A.
		float s = edgeSeparation(polyA, polyB, aIndex);

		// Check if we can early out.
		if (s > 0) {
			// A positive separation means an axis separates the shapes; edgeIndex -1 marks that no
			// reference edge is reported.
			es.separation = s;
			es.edgeIndex = -1;

			return es;
		}

		// Check the edge after aIndex.
		final float sNext = edgeSeparation(polyA, polyB, (aIndex + 1) % polyA.vertexCount);

		// Check if we can early out.
		if (sNext > 0) {
			es.separation = sNext;
			es.edgeIndex = -1;

			return es;
		}

		// Check the edge before aIndex.
		final float sPrev = edgeSeparation(polyA, polyB, (aIndex + polyA.vertexCount - 1)
				% polyA.vertexCount);

		// Check if we can early out.
		if (sPrev > 0) {
			es.separation = sPrev;
			es.edgeIndex = -1;

			return es;
		}

		// The chosen edge already has the best separation.
		if (s > sPrev && s > sNext) {
			es.separation = s;
			es.edgeIndex = aIndex;

			return es;
		}

		int bIndex;

		float bestS;
		boolean trackNextEdge;

		// Walk in the direction of the larger neighbouring separation.
		if (sNext > sPrev) {
			bIndex = (aIndex + 1) % polyA.vertexCount;
			bestS = sNext;
			trackNextEdge = true;
		} else {
			bIndex = (aIndex + polyA.vertexCount - 1) % polyA.vertexCount;
			bestS = sPrev;
			trackNextEdge = false;
		}

		// Keep walking while the separation keeps growing.
		while (true) {
			// Grab the next index in the walking direction.
			int aNIndex;

			if (trackNextEdge) {
				aNIndex = (bIndex + 1) % polyA.vertexCount;
			} else {
				aNIndex = (bIndex + polyA.vertexCount - 1) % polyA.vertexCount;
			}

			// Compute the separation.
			s = edgeSeparation(polyA, polyB, aNIndex);

			// Check if the separation is positive.
			if (s > 0) {
				es.separation = s;
				es.edgeIndex = -1;

				return es;
			}

			// Check if the separation is larger than the current best
			// separation.
			if (s > bestS) {
				bIndex = aNIndex;
				bestS = s;
			} else {
				break;
			}
		}

		// Create our result.
		es.separation = bestS;
		es.edgeIndex = bIndex;

		return es;
	}

	/* Computes the separation between two polygons. */
	private static float edgeSeparation(final Polygon polyA, final Polygon polyB, final int edgeIndex) {
		// Get the edge normal of A.
		final Vec2 normal = polyA.normals[edgeIndex];

		final Vec2[] verticesB = polyB.worldVertices;
		final Vec2[] verticesA = polyA.worldVertices;

		// Calculate the separation for B.
		int index = -1;
		float minSeparationForNormal = Float.POSITIVE_INFINITY;

		// Loop through the vertices of B.
		for (int j = 0; j < polyB.vertexCount; ++j) {
			// Get the current vertex.
			final float vX = verticesB[j].x - polyB.position.x;
			// B's vertices are taken relative to B's center to find its deepest point along A's
			// normal; B needs at least one vertex, or index stays -1.
			final float vY = verticesB[j].y - polyB.position.y;

			// Get the separation for the current vertex.
			final float separationForVertex = normal.x * vX + normal.y * vY;

			// Check if the separation is less than the minimum separation for normal.
			if (separationForVertex < minSeparationForNormal) {
				// Set the minimum separation for normal.
				minSeparationForNormal = separationForVertex;

				// Set the current index.
				index = j;
			}
		}

		// The separation is measured from the start vertex of A's edge; a negative value puts B's
		// vertex behind that edge.
		final float svX = verticesB[index].x - verticesA[edgeIndex].x;
		final float svY = verticesB[index].y - verticesA[edgeIndex].y;

		// Return the separation.
		return normal.x * svX + normal.y * svY;
	}

	/* Clips a segment to the given edge. */
	final ClipVertex[] clipSegment(final ClipVertex[] face, final Vec2 normal, final float offset) {
		// Returns a new two-slot array; the ClipVertex objects from face are reused, not copied.
		final ClipVertex[] current = new ClipVertex[2];

		int numOfPoints = 0;

		// Get the distance of end point 0 from the plane.
		final float distance0 = normal.dot(face[0].point) - offset;

		// Get the distance of end point 1 from the plane.
		final float distance1 = normal.dot(face[1].point) - offset;

		// Let's keep points that are behind the plane.
		if (distance0 <= 0) {
			// A point lying exactly on the plane counts as kept.
			current[numOfPoints++] = face[0];
		}

		if (distance1 <= 0) {
			current[numOfPoints++] = face[1];
		}

		// None of the points are behind the plane, so keep both as they are.
		if (numOfPoints == 0) {
			current[0] = face[0];
			current[1] = face[1];

			return current;
		} else if (numOfPoints == 2) {
			// Both points are behind the plane, so nothing is clipped.
			return current;
		}

		// The plane clips one of the face's end points.
		// The point whose id the clipped point takes.
		int cp = 0;

		// Here one distance is zero or less and the other positive, so the division below is never
		// by zero.
		if (distance0 < 0 && distance1 > 0) {
			cp = 1;
		}

		// Find the point intersection on the edge of the plane.
		final float u = distance0 / (distance0 - distance1);

		// The intersection always goes in slot 1, with the kept end point in slot 0; distance0 -1
		// and distance1 3 give u 0.25, a quarter of the way from face[0].
		current[1] = new ClipVertex(this);
		current[1].point = face[1].point.minus(face[0].point).copy();
		current[1].point.scaleLocal(u);
		current[1].point.addLocal(face[0].point);
		current[1].id = face[cp].id;

		return current;
	}
}
