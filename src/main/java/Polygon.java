/**
 * Builds a polygon body from point lists. The constructor fixes the winding, centres the vertices
 * first on their average and then on the area centroid, records that centroid as position, and
 * precomputes area, inertia and edge normals. setDensity turns these into mass values.
 * updateRotation rebuilds world vertices and normals from the renderer and position, updateShape
 * boxes the world vertices, and copy rebuilds the body from its local vertices.
 */
class Polygon extends Body {

    int vertexCount;
    Vec2[] localVertices, worldVertices, normals;

    private float polarInertia;
    private Vec2 centroid;
    private float area;
    
    private KRCR world;

    Polygon(KRCR world, float[] xs, float[] ys, boolean isStatic) {
    	super(world);
        
    	this.world = world;
    	
    	// Winding check on the given points; a clockwise order is reversed
    	vertexCount = xs.length;
    	localVertices = new Vec2[vertexCount];
    	for (int i = 0; i < vertexCount; i++) {
    		localVertices[i] = new Vec2(world, xs[i], ys[i]);
    	}
        for (int i = 0; i < vertexCount; i++) {
            // At each vertex this is the cross of the two edge vectors; it is negative for
            // counterclockwise order with y up. For example, the square (0,0),(1,0),(1,1),(0,1)
            // gives -1 at vertex 0, so its order is kept.
            if (localVertices[(i + vertexCount - 1) % vertexCount].minus(localVertices[i]).cross(localVertices[(i + 1) % vertexCount].minus(localVertices[i])) > 0.f) {
                float[] newxs = new float[vertexCount];
                float[] newys = new float[vertexCount];
                for (int j = 0; j < vertexCount; j++) {
                    newxs[j] = xs[vertexCount - j - 1];
                    newys[j] = ys[vertexCount - j - 1];
                }
                xs = newxs;
                ys = newys;
                break;
            }
        }

        xs = xs.clone();
        ys = ys.clone();
        
        vertexCount = xs.length;
        localVertices = new Vec2[vertexCount];

        Vec2 c = new Vec2(world);
        for (int i = 0; i < vertexCount; i++) {
            localVertices[i] = new Vec2(world, xs[i], ys[i]);
            c.addLocal(localVertices[i]);
        }
        c.scaleLocal(1.f / vertexCount);
        for (Vec2 v : localVertices) {
        	v.subtractLocal(c);
        }

        worldVertices = new Vec2[vertexCount];

        // Calculate polygon area
        area = 0.f;
        for (int i = 0; i < localVertices.length; i++) {
            // Shoelace sum; for the unit square centred on the origin each edge adds 0.25, so the
            // area is 1, positive for the kept winding.
            area += localVertices[i].cross(localVertices[(i + 1) % vertexCount]) / 2.f;
        }

        // Calculate centroid of polygon
        float cx = 0.f, cy = 0.f;
        for (int i = 0; i < localVertices.length; i++) {
            Vec2 p1 = localVertices[i];
            Vec2 p2 = localVertices[(i + 1) % vertexCount];
            float cross = p1.cross(p2);
            float weight = cross / 2.f;
            cx += weight * (p1.x + p2.x);
            cy += weight * (p1.y + p2.y);
        }
        // Area-weighted centroid, the sum of (p1+p2)·cross/6 divided by the area. The vertices are
        // then shifted onto it, and position becomes this centroid plus c, in the caller's
        // coordinates.
        cx /= area * 3;
        cy /= area * 3;
        position.set(cx, cy);

        for (Vec2 v : localVertices) {
        	v.subtractLocal(position);
        }
        position.addLocal(c);

        float centroidX = 0.f;
        float centroidY = 0.f;
        
        // Calculate polygon polar inertia and centroid
        for (int i = 0; i < localVertices.length; i++) {
            Vec2 p1 = localVertices[i];
            Vec2 p2 = localVertices[(i + 1) % vertexCount];
            float cross = p1.cross(p2);
            float weight = cross / 2.f;
            polarInertia += weight * (p1.dot(p1) + p1.dot(p2) + p2.dot(p2));
            centroidX += weight * (p1.x + p2.x);
            centroidY += weight * (p1.y + p2.y);
        }

        // Set centroid vector
        centroid = new Vec2(world, centroidX / (area * 3), centroidY / (area * 3));
        // polarInertia, summed as cross/2 times (p1·p1+p1·p2+p2·p2), is divided here by three
        // times the area; setDensity multiplies it by mass.
        polarInertia /= area * 3;
        
        for (int i = 0; i < vertexCount; i++) {
            worldVertices[i] = localVertices[i].copy();
        }

        normals = new Vec2[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            Vec2 p1 = worldVertices[i];
            Vec2 p2 = worldVertices[(i + 1) % localVertices.length];
            // Edge normal (dy,-dx) for the edge from p1 to p2; for the square's bottom edge from
            // (-0.5,-0.5) to (0.5,-0.5) it is (0,-1), pointing outward.
            normals[i] = new Vec2(world, p2.y - p1.y, -p2.x + p1.x);
            normals[i].normalize();
        }

        this.isStatic = isStatic;
        shapeType = BodyType.BODY_POLYGON;
        
        setDensity(density);
        updateShape();
        updateRotation();
    }

    @Override
    final void updateShape() {
        float minx = Float.POSITIVE_INFINITY;
        float miny = Float.POSITIVE_INFINITY;
        float maxx = Float.NEGATIVE_INFINITY;
        float maxy = Float.NEGATIVE_INFINITY;

        for (int i = 0; i < vertexCount; i++) {
            Vec2 v = worldVertices[i];
            minx = minx > v.x ? v.x : minx;
            miny = miny > v.y ? v.y : miny;
            maxx = maxx < v.x ? v.x : maxx;
            maxy = maxy < v.y ? v.y : maxy;
        }
        // Min/max scan over worldVertices as they currently stand; the unit square at position
        // (2,3), unrotated, gives (1.5,2.5) to (2.5,3.5).
        bounds.set(minx, miny, maxx, maxy);
    }

    @Override
    final void updateRotation() {
        // -1 marks an angle that was never applied. The renderer and normals are rebuilt only when
        // the angle changed, since the normals depend on rotation alone.
        if (lastAngle == -1.f || lastAngle != angle) {
            renderer.rotate(angle);
            lastAngle = angle;

            for (int i = 0; i < vertexCount; i++) {
                worldVertices[i] = renderer.transform(localVertices[i]);
            }
            for (Vec2 v : worldVertices) {
            	v.addLocal(position);
            }

            for (int i = 0; i < vertexCount; i++) {
                Vec2 p1 = worldVertices[i];
                Vec2 p2 = worldVertices[(i + 1) % localVertices.length];
                normals[i].set(p2.y - p1.y, -p2.x + p1.x);
                normals[i].normalize();
            }
            return;
        }

        // For the same angle, only the world vertices are redone, which picks up a moved position.
        for (int i = 0; i < vertexCount; i++) {
            worldVertices[i] = renderer.transform(localVertices[i]);
        }
        for (Vec2 v : worldVertices) {
        	v.addLocal(position);
        }
    }

    @Override
    final void setDensity(float density) {
        // Zero or negative density is ignored and the previous values stay.
        if (density <= 0.f)
            return;

        this.density = density;

        // Zero inverse mass and inertia remove this body's terms from the effective masses built
        // by the solvers.
        if (isStatic) {
        	inverseInertia = 0.f;
            inverseMass = 0.f;
            inertia = 0.f;
            mass = 0.f;
        }
        else {
            mass = area * this.density;
            inertia = polarInertia * mass;
            // Parallel-axis step: subtracts mass times the squared centroid distance to move the
            // inertia from the origin to the centroid.
            inertia -= mass * (centroid.x * centroid.x + centroid.y * centroid.y);
            inverseMass = 1.f / mass;
            inverseInertia = 1.f / inertia;
        }
    }

    @Override
	public final Body copy() {
        float[] xs = new float[vertexCount];
        float[] ys = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            xs[i] = localVertices[i].x;
            ys[i] = localVertices[i].y;
        }

        // The local vertices are already centred, so the new body's constructor computes a
        // position near the origin, which is then replaced with this one.
        Polygon polygon = new Polygon(world, xs, ys, isStatic);
        polygon.position = this.position.copy();
        polygon.setDensity(density);
        polygon.setRotation(angle);
        polygon.angularVelocity = angularVelocity;
        polygon.velocity = velocity.copy();
        polygon.isKinematic = isKinematic;
        polygon.friction = friction;
        polygon.restitution = restitution;
        polygon.collidable = collidable;
        polygon.red = this.red;
        polygon.green = this.green;
        polygon.blue = this.blue;

        // Links the same body objects held in connectedBodies.
        for (int i = 0; i < connectedBodies.size(); i++) {
            polygon.linkTo((Body) connectedBodies.get(i));
        }
        return polygon;
    }

}
