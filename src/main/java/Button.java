/**
 * A clickable rectangle drawn through the game object: update sets hovered from the mouse
 * position, and sets clicked only on the frame the left button goes down while hovered. draw fills
 * the box light when hovered and dark otherwise, then centres the label on it.
 */
final class Button {

    private int left, top, width, height;
    
    String label;
    
    boolean clicked;
    private boolean hovered;
    
    private KRCR game;

    Button(KRCR game, String label, int left, int top, int width, int height) {
        
    	this.game = game;    	
    	
        this.label = label;
        
        this.left = left;
        this.top = top;
        
        this.width = width;
        this.height = height;
    }

    final void draw() {
    	if (hovered) {
    		game.setColor(192, 192, 192);
    	}
    	else {
    		game.setColor(96, 96, 96);
    	}

        game.fillRect(left, top, width, height);
        game.font.drawStringCentered(label, left + width / 2, top + height / 2);
    }

    final void update() {
    	hovered = (game.mouseX >= left && game.mouseY >= top && game.mouseX < left + width && game.mouseY < top + height);

        clicked = hovered && game.mouseLeft && !game.lastMouseLeft;
    }
}
