/**
 * The type of each {@link Body}.
 *
 */
enum BodyType {

  /** A circle-shaped body. */
  BODY_CIRCLE,

  /** A box or polygon-shaped body. */
  BODY_POLYGON,

  /** A body without a shape type. */
  BODY_NULL
}
