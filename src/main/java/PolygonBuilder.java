final class PolygonBuilder {
	 
	Vec2[] points;
    int count;
    
    final KRCR world;
 
    PolygonBuilder(KRCR world) {
    	this.world = world;
        count = 0;
        // Capacity is fixed at 500 points, and count marks the next free slot.
        points = new Vec2[500];
    }
    
    // Attempt to convert a polygon shape
    final void tryBuild() {
    	
    	// At least three points are needed to enclose an area.
    	if (count < 3) return;
    	
    	// Only close the polygon when the cursor is near its first point (in screen pixels)
    	float distBetweenPoints =  points[0].minus(
    	  	new Vec2(
    	  		world, 
    	  		world.toWorldX(world.mouseX), 
    	  		world.toWorldY(world.mouseY))
    	).length();
    	
    	if (distBetweenPoints * world.zoom > 50) {
    		return;
    	}
    	
    	Vec2[] polygon;    	
    	// Generate a convex hull
        if ((polygon = KRCR.buildHull(world, points, count)) != null) {
	        float[] xs, ys;
	        xs = new float[polygon.length];
	        ys = new float[polygon.length];
	        for (int i = 0; i < xs.length; i++) {
	            xs[i] = polygon[i].x;
	            ys[i] = polygon[i].y;
	        }
	        world.world.addBody(new Polygon(world, xs, ys, false));
	        count = 0;
        }
    }
}
