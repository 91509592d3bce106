/**
 * A 2x2 float matrix acting on Vec2 vectors, with transform computing x' = m00*x + m01*y and y' =
 * m10*x + m11*y. Each instance keeps a KRCR context and passes it to every Vec2 and AffineMatrix
 * it creates. add, rotate and invert change the matrix in place, while transform, transpose and
 * clone return new objects.
 */
final class AffineMatrix
	{
	private float	m00,
					m10,
					m01,
					m11;
	private KRCR	context;

	AffineMatrix( KRCR context )
		{
		this.context = context;
		setIdentity();
		}

	/**
	 * Values arrive column by column, so m00 and m10 form the first column.
	 */
	AffineMatrix( KRCR context, float m00, float m10, float m01, float m11 )
		{
		this.context = context;
		setValues( m00, m10, m01, m11 );
		}

	private AffineMatrix( KRCR context, final AffineMatrix other )
		{
		this.context = context;
		setValues( other.m00, other.m10, other.m01, other.m11 );
		}

	private void setIdentity()
		{
		m11 = m00 = 1.0f;
		m10 = m01 = 0.0f;
		}

	private void setValues( float m00, float m10, float m01, float m11 )
		{
		this.m00 = m00;
		this.m10 = m10;
		this.m01 = m01;
		this.m11 = m11;
		}

	final void add( final AffineMatrix other )
		{
		m00 += other.m00;
		m01 += other.m01;
		m10 += other.m10;
		m11 += other.m11;
		}

	final Vec2 transform( final Vec2 vector )
		{
		return new Vec2( context, m00 * vector.x + m01 * vector.y, m10 * vector.x + m11 * vector.y );
		}

	final void transformInPlace( Vec2 vector )
		{
		// The temporary keeps vector.x from being overwritten before y is computed from it.
		Vec2 result = new Vec2( context );
		result.x = m00 * vector.x + m01 * vector.y;
		result.y = m10 * vector.x + m11 * vector.y;

		vector.setFrom( result );
		}

	final void rotate( float angle )
		{
		// The current values are replaced by a pure rotation, not multiplied with it.
		final float sin = KRCR.sin( angle );
		final float cos = KRCR.cos( angle );

		this.m00 = cos;
		this.m10 = sin;
		this.m01 = -sin;
		this.m11 = cos;
		}

	final AffineMatrix transpose()
		{
		// Passing m01 in the m10 slot and m10 in the m01 slot swaps the off-diagonal entries.
		return new AffineMatrix( context, this.m00, this.m01, this.m10, this.m11 );
		}

	final void invert()
		{
		float f;
		// For example, diag(2,4) has determinant 8, so f becomes 0.125 and the inverse is
		// diag(0.5,0.25).
		if ( ( f = m00 * m11 - m01 * m10 ) != 0.0f )
			f = 1.0f / f;
		else
			{
			// a singular matrix falls back to the identity
			setIdentity();
			return;
			}

		setValues(	+f * m11, -f * m10,
					-f * m01, +f * m00 );
		}

	@Override
	public final Object clone()
		{
		// The new matrix copies the four values and shares the same context reference.
		return new AffineMatrix( context, this );
		}
	}
