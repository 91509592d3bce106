import java.util.ArrayList;
import java.util.List;

/**
 * The simulation world in which all bodies and forces exist. A world contains
 * all the information and behavior of the simulation.
 */
final class World {

  /** The boundary of the simulation. */
  AABB bounds;

  /** The amount of time to simulate, this should not vary */
  float timeStep;

  /** An object managing broadphase edge intersection */
  private EdgeList broadphase;

  /** The world gravity vector */
  Vec2 gravity;

  /** The owning simulation */
  private KRCR owner;

  private List<Body> bodies;
  private List<ContactSolver> contacts;
  private List<Joint> constraints;

  /**
   * The number of iterations during each step. A higher number leads to a more
   * overlap-free simulation at the expense of performance.
   */
  private int iterations;

  /**
   * Creates a new world object with the given bounding box.
   * 
   * @param owner
   *          the owning simulation
   * @param bounds
   *          the world boundary
   */
  World(final KRCR owner, final AABB bounds) {
    this.owner = owner;
    // The box is copied, so later changes to the caller's box do not move the world boundary.
    this.bounds = bounds.copy();
    broadphase = new EdgeList(owner);
    bodies = new ArrayList<Body>();
    contacts = new ArrayList<ContactSolver>();
    constraints = new ArrayList<Joint>();
    // Each step advances 1/60, about 0.0167, time units.
    timeStep = 1f / 60f;
    // Gravity points along positive y, so free bodies accelerate toward larger y.
    gravity = new Vec2(owner, 0f, 9.806650f);
    // Both the velocity and the position passes of step() run this many times.
    iterations = 10;
  }

  /**
   * Adds a body to the simulation world and registers its bounding box edges
   * with the broadphase.
   * 
   * @param body
   *          the body to add
   */
  final void addBody(final Body body) {
    // A body already in the world keeps its entry and edges.
    if (bodies.contains(body)) {
      return;
    }
    bodies.add(body);

    final Contact contact = body.broadphaseEdges;
    final AABB aabb = body.bounds;

    // This marks broadphaseEdges as holding registered edges. removeDeadBodies refreshes or removes
    // edges only when it is set.
    contact.registered = true;
    contact.edges = broadphase;
    contact.bounds = aabb;

    // There are four edges, one per bounding-box side. The min sides pass true (opening) and the
    // max sides pass false (closing).
    contact.minXEdge = new ContactEdge(contact.world, body,
        contact, aabb.minX, true);
    contact.minYEdge = new ContactEdge(contact.world, body,
        contact, aabb.minY, true);
    contact.maxXEdge = new ContactEdge(contact.world, body,
        contact, aabb.maxX, false);
    contact.maxYEdge = new ContactEdge(contact.world, body,
        contact, aabb.maxY, false);

    // Each call pairs one x edge with one y edge: the min edges first, then the max edges.
    broadphase.add(contact.minXEdge, contact.minYEdge);
    broadphase.add(contact.maxXEdge, contact.maxYEdge);
  }

  /**
   * Adds a constraint to the simulation world.
   * 
   * @param constraint
   *          the constraint to add
   */
  final void addConstraint(final Joint constraint) {
    if (!constraints.contains(constraint)) {
      constraints.add(constraint);
    }
  }

  /**
   * Gets an array of bodies in the simulation.
   * 
   * @return array of bodies
   */
  final Body[] getBodies() {
    return bodies.toArray(new Body[bodies.size()]);
  }

  /**
   * Gets an array of constraints in the simulation.
   * 
   * @return array of constraints
   */
  final Joint[] getConstraints() {
    return constraints.toArray(new Joint[constraints.size()]);
  }

  /**
   * Removes bodies that have been flagged for removal and broken constraints.
   */
  final void cleanup() {
    removeDeadBodies();
  }

  /**
   * Updates the entire simulation world. This should be called at small
   * intervals.
   */
  final void step() {
    /*
     * Check for bodies out of bounds. If one is found, flag it for removal.
     */
    {
      // A body is flagged as soon as any part of its box leaves the world box. A box lying exactly
      // on the boundary stays.
      for (int i = 0; i < bodies.size(); i++) {
        final Body b = bodies.get(i);
        if (bounds.minX > b.bounds.minX || bounds.minY > b.bounds.minY
            || bounds.maxX < b.bounds.maxX
            || bounds.maxY < b.bounds.maxY) {
          b.removed = true;
        }
      }
    }

    // This must run before sorting: it drops flagged bodies' edges and copies current bounds into
    // every edge.
    removeDeadBodies();

    {
      final CollisionDispatcher dispatcher = new CollisionDispatcher(owner);
      int numCheckedA = 0;
      int numCheckedB = 0;

      /* Sort edges */
      {
        final EdgeList list = broadphase;
        // Insertion sort runs close to linear time when edges moved little since the last step.
        InsertionSorter.sort(list.xEdges, list.size);
        InsertionSorter.sort(list.yEdges, list.size);

        // a counts the intervals open at each edge. Summing it at each opening edge measures the
        // pair work on that axis.
        int a = 0, b = 0, i = 0;

        for (i = 0; i < list.size; i++) {
          if (list.xEdges[i].opening) {
            a++;
            numCheckedA += a;
          } else {
            a--;
          }
        }

        for (i = 0; i < list.size; i++) {
          if (list.yEdges[i].opening) {
            b++;
            numCheckedB += b;
          } else {
            b--;
          }
        }

        // For example, three boxes overlapping on the first axis give 1+2+3 = 6, and apart on the
        // second give 1+1+1 = 3. sweepX is false, so the second axis is swept.
        list.sweepX = numCheckedA < numCheckedB;
      }

      /*
       * Narrow phase: Go through body pairs which overlap on one axis and
       * determine if they are actually colliding.
       */
      {
        final EdgeList list = broadphase;
        // sweepX means the first axis needs fewer pair checks.
        final ContactEdge[] edgeArray = list.sweepX ? list.xEdges
            : list.yEdges;

        if (broadphase.sweepX) {
          // For each opening edge, scan forward to the same body's closing edge on this axis.
          // maxXEdge was built from maxX and added with minXEdge, so it lies in xEdges.
          for (int i = 0; i < broadphase.size; i++) {
            if (edgeArray[i].opening) {
              // Update the index pair list and collide

              final ContactEdge checkEdge = edgeArray[i].contact.maxXEdge;
              final Body bodyA = edgeArray[i].body;

              int i2 = i;
              do {
                i2++;
                if (edgeArray[i2].opening) {
                  final Body bodyB = edgeArray[i2].body;

                  // Overlap on the swept axis alone is not enough, so the full boxes are tested.
                  if (!bodyA.bounds.overlaps(bodyB.bounds)) {
                    // In a do-while, continue jumps to the loop test, so skipped pairs still stop
                    // at checkEdge.
                    continue;
                  }

                  if (!bodyA.collidable || !bodyB.collidable) {
                    continue;
                  }

                  // Two bodies that addForceAt ignores cannot respond to a contact, so the pair is
                  // skipped.
                  if ((bodyA.isStatic || bodyA.isKinematic)
                      && (bodyB.isStatic || bodyB.isKinematic)) {
                    continue;
                  }

                  if (bodyA.connectedBodies.contains(bodyB)
                      || bodyB.connectedBodies.contains(bodyA)) {
                    continue;
                  }

                  {
                    // The dispatcher reports at most two contact points per pair.
                    final Contact2[] collisionData = new Contact2[2];
                    final int pointCount = dispatcher.collide(bodyA, bodyB,
                        collisionData);

                    if (pointCount > 0) {
                      final ContactSolver newCollision = new ContactSolver(
                          owner, bodyA, bodyB);

                      newCollision.initialize(collisionData, pointCount);

                      {
                        // A solver already in the list that equals the new one is kept and updated
                        // from it. Otherwise the new one is appended.
                        int collisionIndex = contacts
                            .indexOf(newCollision);
                        if (collisionIndex != -1) {
                          contacts.get(collisionIndex).inheritFrom(
                              newCollision);
                        } else {
                          contacts.add(newCollision);
                        }
                      }
                    }
                  }
                }
              } while (edgeArray[i2] != checkEdge && i2 < broadphase.size);
            }
          }
        } else {
          // Here maxYEdge, built from maxY, closes this body's interval in yEdges.
          for (int i = 0; i < broadphase.size; i++) {
            if (edgeArray[i].opening) {
              // Update the index pair list and collide

              final ContactEdge checkEdge = edgeArray[i].contact.maxYEdge;
              final Body bodyA = edgeArray[i].body;

              int i2 = i;
              do {
                i2++;
                if (edgeArray[i2].opening) {
                  final Body bodyB = edgeArray[i2].body;

                  if (!bodyA.bounds.overlaps(bodyB.bounds)) {
                    continue;
                  }

                  if (!bodyA.collidable || !bodyB.collidable) {
                    continue;
                  }

                  if ((bodyA.isStatic || bodyA.isKinematic)
                      && (bodyB.isStatic || bodyB.isKinematic)) {
                    continue;
                  }

                  if (bodyA.connectedBodies.contains(bodyB)
                      || bodyB.connectedBodies.contains(bodyA)) {
                    continue;
                  }

                  {
                    final Contact2[] collisionData = new Contact2[2];
                    final int pointCount = dispatcher.collide(bodyA, bodyB,
                        collisionData);

                    if (pointCount > 0) {
                      final ContactSolver newCollision = new ContactSolver(
                          owner, bodyA, bodyB);

                      newCollision.initialize(collisionData, pointCount);

                      {
                        int collisionIndex = contacts
                            .indexOf(newCollision);
                        if (collisionIndex != -1) {
                          contacts.get(collisionIndex).inheritFrom(
                              newCollision);
                        } else {
                          contacts.add(newCollision);
                        }
                      }
                    }
                  }
                }
              } while (edgeArray[i2] != checkEdge && i2 < broadphase.size);
            }
          }
        }
      }

      // Clean up invalid collisions

      for (int i = 0; i < contacts.size(); i++) {
        final ContactSolver collision = contacts.get(i);

        if (collision.stale) {
          // Any contact still marked stale from the previous step is dropped here.
          contacts.remove(i);
          // Step back so the element shifted into slot i is not skipped.
          i--;
        }
      }

      /* Prepare collisions */

      for (int i = 0; i < contacts.size(); i++) {
        final ContactSolver solver = contacts.get(i);

        // Every surviving contact is marked. The next step's cleanup removes it unless collision
        // detection clears the mark.
        solver.stale = true;

        if (solver.bodyA.removed || solver.bodyB.removed) {
          continue;
        }

        for (int p = 0; p < solver.pointCount; p++) {
          final Contact2 c = solver.points[p];

          // Reapplies the accumulated normal and tangent impulses before iterating.
          solver.bodyA.addForceAt(c.normal.scaled(c.normalImpulse), c.position);
          solver.bodyB.addForceAt(c.normal.scaled(-c.normalImpulse), c.position);

          solver.bodyA.addForceAt(c.tangent.scaled(c.tangentImpulse),
              c.position);
          solver.bodyB.addForceAt(c.tangent.scaled(-c.tangentImpulse),
              c.position);

          // The position impulse starts at zero for the positional correction.
          c.positionImpulse = 0f;
        }
      }

      // Prepare all constraints
      for (int i = 0; i < constraints.size(); i++) {
        // Constraints are prepared once, before all velocity iterations.
        constraints.get(i).prepare();
      }

      /* Solve collisions */

      for (int i = 0; i < iterations; i++) {
        // Collisions
        for (int i2 = 0; i2 < contacts.size(); i2++) {
          final ContactSolver solver = contacts.get(i2);

          for (int p = 0; p < solver.pointCount; p++) {
            final Contact2 c = solver.points[p];

            c.relativeVelocity = ContactSolver.computeVelocityAt(solver.bodyA,
                solver.bodyB, c.offsetA, c.offsetB);

            // Calculate velocity along normal
            {
              float vn = c.normal.dot(c.relativeVelocity);
              float impulse = -c.normalMass * (vn - c.bias);

              final float cacheImpulse = c.normalImpulse;

              // The running total stays at zero or above, and only its change is applied. For
              // example, a total of 0.3 plus an impulse of -0.5 becomes 0, so -0.3 is applied.
              c.normalImpulse = KRCR.clampNonNegative(cacheImpulse + impulse, 0f);

              impulse = c.normalImpulse - cacheImpulse;

              final Vec2 impulseVector = c.normal.scaled(impulse);

              // Calculate velocity along tangent
              vn = c.tangent.dot(c.relativeVelocity);
              impulse = c.tangentMass * -vn;

              // Friction limit uses the normal impulse from before this
              // iteration
              final float maxImpulse = cacheImpulse * solver.friction;

              final float cacheTangentImpulse = c.tangentImpulse;

              // The tangent total is limited to ±cacheImpulse * friction. For example, 2 * 0.5
              // gives ±1.
              c.tangentImpulse = ContactSolver.clamp(c.tangentImpulse + impulse,
                  -maxImpulse, maxImpulse);

              impulse = c.tangentImpulse - cacheTangentImpulse;

              impulseVector.addLocal(c.tangent.scaled(impulse));

              solver.bodyA.addForceAt(impulseVector, c.position);

              // impulseVector is changed in place, so bodyA must receive it before the negation.
              impulseVector.negate();
              solver.bodyB.addForceAt(impulseVector, c.position);
            }
          }
        }

        // User constraints
        for (int j = 0; j < constraints.size(); j++) {
          // Constraints are solved inside each iteration, interleaved with contacts.
          constraints.get(j).solveVelocity(timeStep);
        }
      }
    }

    /* Integrate forces */

    {
      for (int i = 0; i < bodies.size(); i++) {
        final Body b = bodies.get(i);

        if (!b.isStatic && !b.isKinematic) {
          // Position advances with the velocity from before gravity is added this step.
          b.position.addLocal(b.velocity.scaled(timeStep));
          b.velocity.addLocal(gravity.scaled(timeStep));
          b.angle += b.angularVelocity * timeStep;
        }

        // Static and kinematic bodies skip integration but still refresh their rotation and shape.
        b.updateRotation();
        b.updateShape();
      }
    }

    /* Solve positions */

    {

      for (int i2 = 0; i2 < iterations; i2++) {
        // Collisions
        for (int i = 0; i < contacts.size(); i++) {
          final ContactSolver solver = contacts.get(i);

          for (int p = 0; p < solver.pointCount; p++) {
            final Contact2 c = solver.points[p];

            final Vec2 transformedPoint1 = solver.bodyA.position
                .plus(solver.bodyA.renderer.transform(c.localPointA));
            final Vec2 transformedPoint2 = solver.bodyB.position
                .plus(solver.bodyB.renderer.transform(c.localPointB));

            final Vec2 closingVector = transformedPoint2
                .minus(transformedPoint1);

            // Calculate separation along normal
            {
              final float vn = c.normal.dot(closingVector);
              // Only penetration beyond 0.005 pushes bodies apart. The clamp caps it at 0.2, so at
              // most 0.04 per pass. For example, vn = 0.1 with separation 0 gives 0.2 * -0.095 =
              // -0.019.
              final float positionError = 0.2f * ContactSolver.clamp(
                  -vn + c.separation + 0.005f, -0.20f, 0f);
              float impulse = -c.normalMass * positionError;

              final float cacheImpulse = c.positionImpulse;

              // The total stays at zero or above. It starts at 0 each step because it is reset
              // during preparation.
              c.positionImpulse = KRCR.clampNonNegative(c.positionImpulse + impulse, 0f);

              impulse = c.positionImpulse - cacheImpulse;

              final Vec2 impulseVector = c.normal.scaled(impulse);

              solver.bodyA.addForceAtCenter(impulseVector, transformedPoint1);
              solver.bodyB.addForceAtCenter(impulseVector.scaled(-1),
                  transformedPoint2);
              // The angle may have changed, so the renderer is refreshed before the next point is
              // transformed.
              solver.bodyA.updateRotation();
              solver.bodyB.updateRotation();
            }
          }
        }

        // User constraints
        for (int j = 0; j < constraints.size(); j++) {
          constraints.get(j).solvePosition();
        }
      }
    }
  }

  /**
   * Updates all bodies, removes the bodies that have been flagged for removal
   * and removes broken constraints.
   */
  private void removeDeadBodies() {
    for (int i = 0; i < bodies.size(); i++) {
      final Body body = bodies.get(i);
      body.updateRotation();

      // Static and kinematic bodies lose any velocity on every call.
      if (body.isStatic || body.isKinematic) {
        body.velocity.setZero();
        body.angularVelocity = 0f;
      }

      body.updateShape();

      {
        final Contact contact = body.broadphaseEdges;

        // This must follow updateShape so the edges hold the current bounds before sorting.
        if (contact.registered) {
          contact.minXEdge.coordinate = contact.bounds.minX;
          contact.minYEdge.coordinate = contact.bounds.minY;
          contact.maxXEdge.coordinate = contact.bounds.maxX;
          contact.maxYEdge.coordinate = contact.bounds.maxY;
        }
      }

      if (body.removed) {
        // Edges are taken out of the broadphase too, so no edge points at a removed body.
        bodies.remove(i);

        {
          final Contact contact = body.broadphaseEdges;

          if (contact.registered) {
            contact.edges.remove(contact.minXEdge, contact.minYEdge);
            contact.edges.remove(contact.maxXEdge, contact.maxYEdge);
          }
        }

        // Step back so the body shifted into slot i is not skipped.
        i--;
      }
    }

    for (int i = 0; i < constraints.size(); i++) {
      final Joint constraint = constraints.get(i);

      // checkBreak runs before broken is read, so a constraint breaking this call is removed now.
      constraint.checkBreak();

      if (constraint.broken) {
        constraints.remove(i);
        i--;
      }
    }
  }

  /**
   * Gets an array of all bodies which contain the given coordinate. This method
   * should be used sparingly (for example, during mouse clicks) because of its
   * linear time complexity.
   * 
   * @param x
   *          the x-coordinate
   * @param y
   *          the y-coordinate
   * @return array of bodies
   */
  final Body[] bodiesAt(final float x, final float y) {
    final Vec2 point = new Vec2(owner, x, y);
    final List<Body> candidates = new ArrayList<Body>();

    for (int i = 0, inside = 1, vertex = 0, next = 0; i < bodies.size(); i++) {
      final Body body = bodies.get(i);
      // overlaps() is strict, so a point exactly on a body's box side is rejected.
      final AABB pointBB = new AABB(owner, x, y, x, y);

      if (pointBB.overlaps(body.bounds)) {
        switch (body.shapeType) {
        case BODY_CIRCLE:
          // Calculate circle collision
          final CircleBody circle = (CircleBody) body;
          // The strict test excludes points exactly on the rim.
          if (circle.position.minus(point).length() < circle.radius) {
            // Collision
            candidates.add(circle);
          }
          break;
        case BODY_POLYGON:
          final Polygon poly = (Polygon) body;
          inside = 1;

          vertex = 0;
          for (; vertex < poly.vertexCount; vertex++) {
            next = (vertex + 1) % poly.vertexCount;
            final float triangleArea = poly.worldVertices[next].minus(
                poly.worldVertices[vertex]).cross(
                point.minus(poly.worldVertices[vertex]));
            // Inside means a positive cross product on every edge. Points on an edge, or vertices
            // in the opposite order, fail.
            if (triangleArea <= 0f) {
              inside = 0;
              break;
            }
          }

          if (inside != 0) {
            candidates.add(poly);
          }
        default:
          break;
        }
      }
    }

    return candidates.toArray(new Body[candidates.size()]);
  }

  /**
   * Returns whether the given body contains the point. Only this body is
   * tested, so the entire system does not have to be searched.
   */
  final boolean containsPoint(final float x, final float y, final Body body) {
    final Vec2 point = new Vec2(owner, x, y);
    final AABB pointBB = new AABB(owner, x, y, x, y);

    boolean inside;

    // The box test comes first, so the shape tests run only near the body.
    if (!pointBB.overlaps(body.bounds)) {
      return false;
    }

    switch (body.shapeType) {
    case BODY_CIRCLE:
      final CircleBody circle = (CircleBody) body;
      if (circle.position.minus(point).length() < circle.radius) {
        return true;
      }
      return false;
    case BODY_POLYGON:
      final Polygon poly = (Polygon) body;
      inside = true;

      for (int vertex = 0; vertex < poly.vertexCount; vertex++) {
        final int next = (vertex + 1) % poly.vertexCount;
        final float triangleArea = poly.worldVertices[next].minus(
            poly.worldVertices[vertex]).cross(point.minus(poly.worldVertices[vertex]));
        if (triangleArea <= 0f) {
          inside = false;
          break;
        }
      }

      if (inside) {
        return true;
      }
      return false;
    }
    // Bodies of any other shape type never contain a point.
    return false;
  }
}
