import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * STAND-IN for the carrier's billing SDK, which is outside code that is not rebuilt here; only the
 * members the game calls are kept. It shows the order text with confirm and cancel, contacts no
 * server (the order address is never opened) and answers unpaid.
 */
public class OrderScreen implements CommandListener {
	/** The billing answer to a confirm. Nothing in the game or its start sets it; only tests do. */
	static boolean paid = false;
	private final Command confirm = new Command("确定", Command.OK, 1);
	private final Command cancel = new Command("取消", Command.CANCEL, 1);
	private Display display;
	private Canvas canvas;
	private OrderCallback callback;
	private boolean showing;

	public OrderScreen(int mode) {
	}

	/**
	 * Puts the prompt on the display. The soft keys, address, flag, size and last two arguments are
	 * the SDK's; here the device places the two commands on its soft keys itself.
	 */
	public void show(Display display, Canvas canvas, int leftKey, int rightKey, String text, OrderCallback callback, String url, boolean flag, int width, int height, int a, int b) {
		this.display = display;
		this.canvas = canvas;
		this.callback = callback;
		Form form = new Form(null);
		form.append(text);
		form.addCommand(confirm);
		form.addCommand(cancel);
		form.setCommandListener(this);
		showing = true;
		display.setCurrent(form);
	}

	public boolean isShowing() {
		return showing;
	}

	public void commandAction(Command c, Displayable d) {
		showing = false;
		// The answer goes first: a quit releases the display, so handing it back then does nothing.
		callback.orderDone(c == confirm && paid);
		display.setCurrent(canvas);
	}
}
