/**
 * The game's answer to the billing prompt: a paid order lets the intro go on, anything else ends
 * the game.
 */
public final class OrderCallback {
	private final MOHApp app;

	OrderCallback(MOHApp app) {
		this.app = app;
	}

	/** Called by OrderScreen once the prompt is answered; paid is false for unpaid and cancel. */
	public void orderDone(boolean paid) {
		if (paid) {
			// IntroScene state 14 opens the cut-scene once musicOn is clear.
			MOHApp.musicOn = false;
		} else {
			app.quit();
		}
	}
}
