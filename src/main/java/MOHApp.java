import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The static fields are shared across the app, so anything can read or change
 * them without holding a reference to this object.
 */
public final class MOHApp extends MIDlet {
	public static IntroScene engine;
	public static boolean soundEnabled = false;
	public static boolean musicOn = true;
	public static boolean paused = false;
	private boolean started = false;
	public static boolean flagD = false;
	public OrderScreen menu;
	private Display display;
	private GameCanvas canvas;

	public MOHApp() {
		started = false;
		display = Display.getDisplay(this);
		GameCanvas.create(this);
		menu = new OrderScreen(0);
		// Runs once per MIDlet instance, before the first startApp call.
		readResource("/ns");
	}

	public void startApp() {
		canvas = GameCanvas.getInstance();
		engine = new IntroScene(canvas);

		canvas.setFullScreenMode(true);
		// The display hides and shows again a displayable that is already current, and after a
		// restore that late hideNotify would pause the game once more.
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		canvas.setFullScreenMode(true);

		// startApp runs again after each pause, so the started flag keeps the timer from being
		// started twice.
		if (!started) {
			canvas.clearSuspended();
			started = true;
			canvas.startTimer();
		}
		if (canvas.isSuspended()) {
			canvas.resumeGame();
		}
	}

	public void pauseApp() {
		// The canvas is null if the app is paused or destroyed before its first startApp.
		if (canvas != null) {
			canvas.pauseGame();
		}
	}

	public void destroyApp(boolean cleanup) {
		if (canvas != null) {
			canvas.stopScreen();
		}
		// The MIDlet must call notifyDestroyed itself for the platform to end it.
		notifyDestroyed();
	}

	public void quit() {
		destroyApp(true);
	}

	public void openPurchaseUrl() {
		try {
			platformRequest(
					"http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Reads the first byte of the given resource into lastByte. */
	public void readResource(String resourcePath) {
		InputStream inputStream = null;
		try {
			inputStream = this.getClass().getResourceAsStream(resourcePath);
			// An empty resource stores -1, because read returns -1 at end of stream.
			lastByte = inputStream.read();
		} catch (IOException ex) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public void showOrderScreen() {
		menu.show(display, canvas, -6, -7,
				"Acme旷世神作！战争题材不朽的经典！智勇双全神兵空降敌后，将诺曼底防线的心脏炸开了花，12元正式版激活！一次激活永久使用。",
				new OrderCallback(this),
				"http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=1000",
				false, 240, 320, -1, -2);
	}

	int lastByte;
}
