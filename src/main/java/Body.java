import java.util.ArrayList;

/**
 * A rigid body. A body can be of any physically simulated object. It must have
 * a shape that is represented by a polygon or circle. A body may also contain
 * any additional values associated with the object. This class is abstract and
 * should not be instanced directly.
 * 
 * <p>
 * Each body has a position and rotation in the coordinate system.
 *
 */
abstract class Body {

  /**
   * The position and velocity of the body in world coordinates.
   */
  Vec2 position, velocity;

  /** The angle of the shape. */
  float angle, lastAngle, angularVelocity, mass, inverseMass, inertia,
      inverseInertia, friction, restitution, density;

  /** Whether the body has been flagged for removal. */
  boolean removed;

  /** An immobile rigid body that is not moved by forces. */
  boolean isStatic;

  /** Treated like a static body by the solver. */
  boolean isKinematic;

  /** Whether the body should collide. */
  boolean collidable;

  /**
   * Initialized to -1.
   */
  int contactIndex;

  /** The body's color components. */
  int red, green, blue;

  /**
   * The bounding box of the shape. More specifically, this is the
   * axially-aligned rectangle surrounding the shape.
   */
  AABB bounds;

  /**
   * The shape type of the body. This identifies whether it is either a circle
   * or polygon.
   */
  BodyType shapeType;

  /** An affine matrix describing transformations of the shape. */
  AffineMatrix renderer;

  /** The broadphase edges of the body's bounding box. */
  Contact broadphaseEdges;

  /** Bodies to which the body is linked; linked bodies do not collide. */
  ArrayList connectedBodies;

  /**
   * Bodies joined to this one by a joint.
   */
  ArrayList jointedBodies;

  /** Joints to which the body is tied. */
  ArrayList joints;

  /** Whether a joint pins the body to space. */
  boolean pinned;

  /** Group index of the body, initialized to -1. */
  int groupIndex;

  /**
   * Creates a body with default properties. Its color is random when the
   * owner's random checkbox is set, otherwise the owner's current color.
   */
  Body(final KRCR ctx) {
    shapeType = BodyType.BODY_NULL;
    friction = 0.5f;
    restitution = 0.5f;
    density = 1f;
    // -1 forces the first updateRotation to rotate.
    lastAngle = -1f;
    collidable = true;

    bounds = new AABB(ctx);
    broadphaseEdges = new Contact(ctx);
    velocity = new Vec2(ctx);
    position = new Vec2(ctx);
    renderer = new AffineMatrix(ctx);
    connectedBodies = new ArrayList();
    jointedBodies = new ArrayList();
    joints = new ArrayList();

    groupIndex = -1;
    contactIndex = -1;

    // The base color is one of seven light tints. Each channel is then shifted by a multiple of
    // 32.
    if (ctx.randomButton.state) {
      switch ((int) KRCR.randomScaled(7f)) {
        case 0:
          red = 0xff;
          green = 0x80;
          blue = 0x80;
          break;
        case 1:
          red = 0x80;
          green = 0xff;
          blue = 0x80;
          break;
        case 2:
          red = 0x80;
          green = 0x80;
          blue = 0xff;
          break;
        case 3:
          red = 0xff;
          green = 0xff;
          blue = 0x80;
          break;
        case 4:
          red = 0x80;
          green = 0xff;
          blue = 0xff;
          break;
        case 5:
          red = 0xff;
          green = 0x80;
          blue = 0xff;
          break;
        case 6:
          red = 0xff;
          green = 0xff;
          blue = 0xff;
          break;
        default:
          break;
      }

      // For example, a shift of -3 gives -96, so 0x80 becomes 0x20 before clamping.
      red = KRCR.minInt(red + ((int) KRCR.randomSigned(-3f, 4f) << 5), 0xff);
      green = KRCR.minInt(green + ((int) KRCR.randomSigned(-3f, 4f) << 5), 0xff);
      blue = KRCR.minInt(blue + ((int) KRCR.randomSigned(-3f, 4f) << 5), 0xff);
    } else {
      red = KRCR.minInt(ctx.red, 0xff);
      green = KRCR.minInt(ctx.green, 0xff);
      blue = KRCR.minInt(ctx.blue, 0xff);
    }
  }

  /**
   * Creates a duplicate of this object.
   * 
   * @return the duplicate
   */
  public abstract Body copy();

  @Override
  public Object clone() {
    return this.copy();
  }

  /**
   * Sets the density and recalculates the mass and inertia.
   * 
   * @param density
   *          the new density
   */
  abstract void setDensity(float density);

  /**
   * Recalculates immediate shape and bounding box.
   */
  abstract void updateShape();

  /**
   * Sets the rotation of the shape.
   * 
   * @param angle
   *          the angle
   */
  final void setRotation(final float angle) {
    this.angle = angle;
    updateRotation();
  }

  /**
   * Updates the rotation matrix when the angle has changed.
   */
  void updateRotation() {
    // While angle is exactly -1, the renderer is rebuilt on every call.
    if (lastAngle == -1f || lastAngle != angle) {
      renderer.rotate(angle);
      lastAngle = angle;
    }
  }

  /**
   * Adds a force to the angular and linear velocity.
   * 
   * @param force
   *          the force vector
   * @param worldPoint
   *          the point along which to apply the force
   */
  final void addForceAt(final Vec2 force, final Vec2 worldPoint) {
    if (isStatic || isKinematic) {
      return;
    }

    velocity.addLocal(force.scaled(inverseMass));
    angularVelocity += worldPoint.minus(position).cross(force) * inverseInertia;
  }

  /**
   * Moves the body's position and angle directly by a correction applied at
   * the given point.
   */
  final void addForceAtCenter(final Vec2 constrainingForce, final Vec2 worldPoint) {
    if (isStatic || isKinematic) {
      return;
    }

    // Position and angle change directly, with no velocity. Callers refresh rotation afterward.
    position.addLocal(constrainingForce.scaled(inverseMass));
    angle += worldPoint.minus(this.position).cross(constrainingForce) * inverseInertia;
  }

  /**
   * Rotates a body with a torque by changing its angular velocity.
   */
  final void addTorque(final float constrainingTorque) {
    if (isStatic || isKinematic) {
      return;
    }

    angularVelocity += constrainingTorque * inverseInertia;
  }

  /**
   * Adds rotation to the body.
   * 
   * @param amount
   *          the amount to alter the angle
   */
  final void addRotation(final float amount) {
    if (isStatic || isKinematic) {
      return;
    }

    angle += amount * inverseInertia;
  }

  /**
   * Links this body with {@code other} in both directions. Linked bodies are
   * not tested for collision against each other.
   * 
   * @param other
   *          the other body
   */
  final void linkTo(final Body other) {
    Body bodyA = this;
    Body bodyB = other;

    // Each pass adds one direction and swaps the bodies, stopping once a link exists. A.linkTo(B)
    // adds B to A, then A to B. Linking a body to itself does nothing.
    while (bodyB != bodyA) {
      if (bodyA.connectedBodies.contains(bodyB)) {
        break;
      }

      bodyA.connectedBodies.add(bodyB);
      final Body swap = bodyB;
      bodyB = bodyA;
      bodyA = swap;
    }
  }

  /**
   * Removes the link between this body and {@code other} in both directions.
   * 
   * @param other
   *          the other body
   */
  private void unlinkFrom(final Body other) {
    Body bodyA = this;
    Body bodyB = other;

    // This mirrors linkTo, removing one direction per pass.
    while (bodyB != bodyA) {
      if (!bodyA.connectedBodies.contains(bodyB)) {
        break;
      }

      bodyA.connectedBodies.remove(bodyB);
      final Body swap = bodyB;
      bodyB = bodyA;
      bodyA = swap;
    }
  }

  /** Disassociates the body from all other bodies. */
  final void unlinkAll() {
    // Each pass removes the first entry from this list and this body from that entry's list.
    while (!connectedBodies.isEmpty()) {
      ((Body) connectedBodies.get(0)).unlinkFrom(this);
    }
  }
}
