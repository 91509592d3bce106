import java.awt.Component;

/**
 * The output area of the simulation in which everything is drawn.
 */
final class CanvasView extends Component {
}
