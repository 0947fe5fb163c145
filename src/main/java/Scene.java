import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	protected final GameCanvas canvas;
	/**
	 * A static field, so one value is shared by every scene.
	 */
	protected static boolean exitRequested = false;
	protected int selectedIndex;
	protected boolean visible;
	protected int frameCounter;

	Scene(GameCanvas canvas) {
		// A selectedIndex of -1 means nothing is selected yet.
		this.selectedIndex = -1;
		this.visible = false;
		this.frameCounter = 0;
		this.canvas = canvas;
	}

	protected abstract void update();
	abstract void pause();
	abstract void resume();
	abstract void reset();
	abstract void paint(Graphics g);
	abstract void tick(int elapsed);
	abstract void handleInput(int keys, int action);

	boolean isVisible() {
		return this.visible;
	}

	public void refresh() {
		// isVisible reports false while update runs. The scene shows again before the fade starts.
		this.visible = false;
		this.update();
		this.visible = true;
		this.canvas.startFadeOut();
	}

	GameCanvas getCanvas() {
		return this.canvas;
	}
}
