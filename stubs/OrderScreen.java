import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/** SKELETON: to be written (issue 6). */
public class OrderScreen {
	public OrderScreen(int mode) {}
	public void show(Display display, Canvas canvas, int leftKey, int rightKey, String text, OrderCallback callback, String url, boolean flag, int width, int height, int a, int b) {}
	public boolean isShowing() { return false; }
}
