/**
 * Mutable 2D float vector. set, setZero, normalize, negate and the Local methods change it in
 * place, while plus, minus, scaled, negated and copy return new vectors that keep the same world
 * reference. cross returns the scalar z part, e.g. (1,0) cross (0,1) is 1.
 */
final class Vec2 {

    float x, y;
    
    final KRCR world;
    
    Vec2(KRCR world) {
    	this.world = world;
        setZero();
    }

    Vec2(KRCR world, float x, float y) {
    	this.world = world;
        this.x = x;
        this.y = y;
    }

    private Vec2(KRCR world, Vec2 v) {
    	this.world = world;
        setFrom(v);
    }

    final void setZero() {
        y = 0;
        x = 0;
    }

    final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    final void setFrom(Vec2 v) {
        set(v.x, v.y);
    }

    final void normalize() {
        float l = length();
        
        // Lengths below 1e-5 become the zero vector rather than being divided by a tiny length;
        // otherwise (3,4) becomes (0.6,0.8).
        if (l < 1.E-5f) {
            y = 0;
            x = 0;
            return;
        }
        
        float invl = 1 / l;
        x *= invl;
        y *= invl;
    }

    final float length() {
        return KRCR.sqrt(x * x + y * y);
    }

    final float dot(Vec2 rhs) {
        return x * rhs.x + y * rhs.y;
    }

    final float cross(Vec2 b) {
        return x * b.y - y * b.x;
    }

    final Vec2 plus(Vec2 b) {
        return new Vec2(world, x + b.x, y + b.y);
    }

    final Vec2 minus(Vec2 b) {
        return new Vec2(world, x - b.x, y - b.y);
    }

    final Vec2 scaled(float b) {
        return new Vec2(world, b * x, b * y);
    }

    final Vec2 negated() {
        return new Vec2(world, -x, -y);
    }

    final void addLocal(Vec2 b) {
        x += b.x;
        y += b.y;
    }

    final void subtractLocal(Vec2 b) {
        x -= b.x;
        y -= b.y;
    }

    final void scaleLocal(float b) {
        x *= b;
        y *= b;
    }

    final void negate() {
        x = -x;
        y = -y;
    }

    public final Vec2 copy() {
        return new Vec2(world, this);
    }

    @Override
    public final Object clone() {
        // clone delegates to copy, giving a new vector with the same world reference.
        return copy();
    }
}
