/**
 * Solves the contacts of one body pair. The constructor mixes the two bodies' friction and
 * restitution, and initialize precomputes each point's tangent, effective masses, offsets and
 * restitution bias. inheritFrom passes accumulated impulses to a fresh solver by point id, then
 * takes over that solver's data. Equality and hashing use only the ordered body pair, so when A
 * and B differ, a solver for A and B does not match one for B and A.
 */
final class ContactSolver {

    Contact2[] points;

    int pointCount;
    Body bodyA, bodyB;

    boolean stale;
    float friction;
    
    private float restitution;
    
    private KRCR world;
    
    ContactSolver(KRCR world, Body bodyA, Body bodyB) {
    	this.world = world;
        points = new Contact2[2];
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        // Geometric mean of the two coefficients, e.g. friction 0.25 and 1.0 give 0.5; a zero on
        // either side gives zero.
        friction = KRCR.sqrt(bodyA.friction * bodyB.friction);
        restitution = KRCR.sqrt(bodyA.restitution * bodyB.restitution);
    }

    final void initialize(Contact2[] contactPoints, int pointCount) {
	
        points = contactPoints;
        this.pointCount = pointCount;
	
        for (int i = 0; i < this.pointCount; i++) {
	
            Contact2 cp = contactPoints[i];
	
            // The tangent is the normal turned a quarter turn clockwise, e.g. normal (0,1) gives
            // tangent (1,0).
            cp.tangent = new Vec2(
              world, cp.normal.y, -cp.normal.x
            );
	
            cp.tangentMass = computeEffectiveMass (
              bodyA, bodyB, cp.position, cp.tangent
            );
	    
            cp.normalMass = computeEffectiveMass (
              bodyA, bodyB, cp.position, cp.normal
            );
	
            cp.offsetA = cp.position.minus(bodyA.position);
            cp.offsetB = cp.position.minus(bodyB.position);
	
            cp.relativeVelocity = computeVelocityAt (
              bodyA, bodyB, cp.offsetA, cp.offsetB
            );
	
            // Negative means the bodies approach along the normal, since relativeVelocity is A's
            // velocity minus B's.
            float approachSpeed = cp.relativeVelocity.dot(cp.normal);
	
            cp.bias = 0.f;
	
            // Only approach speeds below -1 get a bounce; e.g. speed -4 with restitution 0.5 gives
            // bias 2, while -0.5 gives 0.
            if (approachSpeed < -1.f) {
              cp.bias = -restitution * approachSpeed;
            }
	
            cp.localPointA = bodyA.renderer.transpose().transform(cp.offsetA);
            cp.localPointB = bodyB.renderer.transpose().transform(cp.offsetB);
        }
    }

    private static float computeEffectiveMass(Body bodyA, Body bodyB, Vec2 wA, Vec2 nA) {
	
        Vec2 rA, rB;
    
        rA = wA.minus(bodyA.position);
        rB = wA.minus(bodyB.position);

        float rnA, rnB, K;
        
        rnA = nA.dot(rA);
        rnB = nA.dot(rB);
	
        // Inverse of the mass felt along nA at the point; r·r minus (r·n)² equals the squared
        // cross of r with a unit n, the lever arm for rotation.
        K = 1.f / (
          bodyA.inverseMass +
          bodyB.inverseMass +
          bodyA.inverseInertia * (rA.dot(rA) - rnA * rnA) +
          bodyB.inverseInertia * (rB.dot(rB) - rnB * rnB)
        );
	
        return K;
    }

    static Vec2 computeVelocityAt(Body bodyA, Body bodyB, Vec2 rA, Vec2 rB) {
	
        Vec2 velocityA = bodyA.velocity.copy();
        velocityA.subtractLocal(bodyB.velocity);
	
        // Adds each body's spin at its offset as omega times (-r.y, r.x); e.g. omega 2 at r (1,0)
        // adds (0,2).
        velocityA.x += -bodyA.angularVelocity * rA.y;
        velocityA.y += bodyA.angularVelocity * rA.x;
	
        velocityA.x -= -bodyB.angularVelocity * rB.y;
        velocityA.y -= bodyB.angularVelocity * rB.x;
	
        return velocityA;
    }

    /**
     * Matching ids carry normalImpulse and tangentImpulse over for warm starting. Everything else is
     * then taken from newSolver.
     */
    final void inheritFrom(ContactSolver newSolver) {
	
        for (int i = 0; i < this.pointCount; i++) {
	
            Contact2 cp = points[i];
	
            for (int j = 0; j < newSolver.pointCount; j++) {
	
                Contact2 cp2 = newSolver.points[j];
	
                if (cp.id.equals(cp2.id)) {
	
                    cp2.normalImpulse = cp.normalImpulse;
                    cp2.tangentImpulse = cp.tangentImpulse;
                }
            }
        }
	
        this.points = newSolver.points;
        this.bodyA = newSolver.bodyA;
        this.bodyB = newSolver.bodyB;
        this.stale = newSolver.stale;
        this.friction = newSolver.friction;
        this.restitution = newSolver.restitution;
        this.pointCount = newSolver.pointCount;
    }

    static float clamp(float value, float min, float max) {
        // Checks max first, e.g. clamp(5,0,3) is 3 and clamp(-1,0,3) is 0.
        return value > max ? max : value < min ? min : value;
    }

    @Override
    public final int hashCode() {
	
        final int prime = 31;
        int result = 7;
	
        result = prime * result + ((bodyA == null) ? 0 : bodyA.hashCode());
        result = prime * result + ((bodyB == null) ? 0 : bodyB.hashCode());
	
        return result;
    }

    @Override
    public final boolean equals(Object object) {
	
        if (object instanceof ContactSolver) {
	
            ContactSolver b = (ContactSolver) object;
	    
	    if (b.bodyA == this.bodyA && b.bodyB == this.bodyB) {
		return true;
	    }
	    else {
		return false;
	    }
	    
        }
	
        return false;
    }

}
