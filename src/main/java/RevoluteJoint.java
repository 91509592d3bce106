/**
 * Joins two bodies at one anchor point so they turn freely about it. The constructor stores each
 * anchor in its body's unrotated frame. prepare builds the 2x2 effective mass and re-applies last
 * step's accumulated impulses; solveVelocity cancels the anchors' relative velocity and drives the
 * optional motor. solvePosition pulls the anchors together, and checkBreak flags the joint as
 * broken. solveVelocity reads the effectiveMass that prepare or solvePosition builds, so one of
 * those must run first.
 */
final class RevoluteJoint extends Joint {

    private Vec2 accumulatedImpulse;
    private AffineMatrix effectiveMass;
    private float axialMass;
    private float angularImpulse;

    float maxMotorImpulse, motorSpeed;
    boolean enableMotor;
    
    private KRCR world;

    RevoluteJoint(KRCR world, Body bodyA, Body bodyB, float ax, float ay, float bx, float by) {
        super(world);
        
        this.world = world;
        
        this.bodyA = bodyA;
        this.bodyB = bodyB;

        localAnchorA = new Vec2(world, ax, ay);
        localAnchorB = new Vec2(world, bx, by);

        // The offsets are given in world orientation; the transposed rotation undoes each body's
        // current angle, so that a later transform reproduces them.
        bodyA.renderer.transpose().transformInPlace(localAnchorA);
        bodyB.renderer.transpose().transformInPlace(localAnchorB);

        // r1 and r2 hold the world anchor points: body position plus rotated offset.
        r1 = bodyA.renderer.transform(localAnchorA).plus(bodyA.position);
        r2 = bodyB.renderer.transform(localAnchorB).plus(bodyB.position);

        type = JointType.JOINT_REVOLUTE;
        accumulatedImpulse = new Vec2(world);

    }

    @Override
	final void prepare() {

        Vec2 rA = bodyA.renderer.transform(localAnchorA);
        Vec2 rB = bodyB.renderer.transform(localAnchorB);

        r1.set(rA.x + bodyA.position.x, rA.y + bodyA.position.y);
        r2.set(rB.x + bodyB.position.x, rB.y + bodyB.position.y);

        // This builds the 2x2 effective mass: (inverseMass A + B) times identity, plus
        // inverseInertia*[ry², -rx*ry; -rx*ry, rx²] for each body. It is inverted so an impulse can
        // be solved from a velocity error.
        effectiveMass = new AffineMatrix(world, bodyA.inverseMass + bodyB.inverseMass, 0, 0, bodyA.inverseMass + bodyB.inverseMass);

        effectiveMass.add(new AffineMatrix(world, bodyA.inverseInertia * rA.y * rA.y, -bodyA.inverseInertia * rA.x * rA.y, -bodyA.inverseInertia * rA.x * rA.y, bodyA.inverseInertia * rA.x * rA.x));
        effectiveMass.add(new AffineMatrix(world, bodyB.inverseInertia * rB.y * rB.y, -bodyB.inverseInertia * rB.x * rB.y, -bodyB.inverseInertia * rB.x * rB.y, bodyB.inverseInertia * rB.x * rB.x));

        effectiveMass.invert();

        // Both inverseInertia values being zero divides by zero here.
        axialMass = 1.f / (bodyA.inverseInertia + bodyB.inverseInertia);

        // Warm start: last step's accumulated impulse is applied again, positive on A and negated
        // on B, so iteration begins near the previous answer.
        bodyA.addForceAt(accumulatedImpulse, r1);
        bodyB.addForceAt(accumulatedImpulse.negated(), r2);

        if (enableMotor) {
            bodyA.addTorque(angularImpulse);
            bodyB.addTorque(-angularImpulse);
        }

    }

    @Override
	final void solveVelocity(float dt) {
        Vec2 rA = bodyA.renderer.transform(localAnchorA);
        Vec2 rB = bodyB.renderer.transform(localAnchorB);

        Vec2 relativeVelocity = ContactSolver.computeVelocityAt(bodyA, bodyB, rA, rB);

        // The impulse that would cancel the relative anchor velocity in one step; it is also
        // summed into accumulatedImpulse for the next prepare.
        Vec2 impulse = effectiveMass.transform(relativeVelocity).negated();
        accumulatedImpulse.addLocal(impulse);

        bodyA.addForceAt(impulse, r1);
        bodyB.addForceAt(impulse.negated(), r2);

        if (enableMotor) {
        	
            // Spin error against the target motorSpeed; the resulting impulse is added to A's
            // torque and taken from B's.
            float relativeRotation = bodyB.angularVelocity - bodyA.angularVelocity - motorSpeed;
            float staticMotorImpulse = axialMass * relativeRotation;
            float oldImpulse = angularImpulse;
            
            float maxImpulse, minImpulse;
            maxImpulse = dt * maxMotorImpulse;
            minImpulse = -dt * maxMotorImpulse;
            
            // The running total is clamped to ±dt·maxMotorImpulse and only its change is applied.
            // For example, with dt 0.1 and max 50 the limit is 5, so a total of 4 plus 3 clamps to
            // 5 and 1 is applied.
            angularImpulse = angularImpulse + staticMotorImpulse;
            angularImpulse = (angularImpulse > maxImpulse) ? maxImpulse : ((angularImpulse < minImpulse) ? minImpulse : angularImpulse);    
            staticMotorImpulse = angularImpulse - oldImpulse;
            bodyA.addTorque(staticMotorImpulse);
            bodyB.addTorque(-staticMotorImpulse);
        }

    }

    @Override
	final void solvePosition() {
        Vec2 rA = bodyA.renderer.transform(localAnchorA);
        Vec2 rB = bodyB.renderer.transform(localAnchorB);

        r1.set(rA.x + bodyA.position.x, rA.y + bodyA.position.y);
        r2.set(rB.x + bodyB.position.x, rB.y + bodyB.position.y);

        effectiveMass = new AffineMatrix(world, bodyA.inverseMass + bodyB.inverseMass, 0, 0, bodyA.inverseMass + bodyB.inverseMass);
        effectiveMass.add(new AffineMatrix(world, bodyA.inverseInertia * rA.y * rA.y, -bodyA.inverseInertia * rA.x * rA.y, -bodyA.inverseInertia * rA.x * rA.y, bodyA.inverseInertia * rA.x * rA.x));
        effectiveMass.add(new AffineMatrix(world, bodyB.inverseInertia * rB.y * rB.y, -bodyB.inverseInertia * rB.x * rB.y, -bodyB.inverseInertia * rB.x * rB.y, bodyB.inverseInertia * rB.x * rB.x));
        effectiveMass.invert();

        Vec2 error;
        float l, correction;

        // Gap between the two anchors; 0.002 of it is tolerated and the rest is corrected.
        error = r2.minus(r1);
        
        l = error.length();
        // A zero gap normalizes to the zero vector, so no correction is applied.
        error.normalize();
        correction = l - 0.002f;
        correction = correction > 0 ? correction : 0;
        error.scaleLocal(correction);

        // Large gaps are capped to a 0.2 step: l 0.5 gives a correction of 0.498, scaled down to
        // 0.2, while l 0.1 gives 0.098.
        if (l > 0.2f) {
            error.normalize();
            error.scaleLocal(0.2f);
        }

        effectiveMass.transformInPlace(error);
        bodyA.addForceAtCenter(error, r1);
        bodyB.addForceAtCenter(error.negated(), r2);

        // Refreshes the bodies' world data after the pushes, so the next iteration sees the moved
        // positions.
        bodyA.updateRotation();
        bodyB.updateRotation();
    }

    @Override
	final void checkBreak() {
        Vec2 rA, rB;
        rA = bodyA.renderer.transform(localAnchorA);

        rB = bodyB.renderer.transform(localAnchorB);

        r1.set(rA.x + bodyA.position.x, rA.y + bodyA.position.y);
        r2.set(rB.x + bodyB.position.x, rB.y + bodyB.position.y);
        // Also refreshes r1 and r2; the joint breaks when either body was removed or both are
        // static.
        if (bodyA.removed || bodyB.removed || (bodyA.isStatic && bodyB.isStatic)) {
            broken = true;
        }

    }
}
