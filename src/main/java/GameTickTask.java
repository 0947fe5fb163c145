/*
 * Drives one frame per timer run. Once the canvas stops running it destroys the app; otherwise it
 * updates and repaints, but only when the canvas is not suspended and no frame is already waiting.
 */
import java.util.TimerTask;

class GameTickTask extends TimerTask {
    private final GameCanvas canvas;

    GameTickTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        try {
            if (!GameCanvas.isRunning(this.canvas)) {
                this.canvas.app.destroyApp(true);
                return;
            }
            if (!GameCanvas.wasSuspended(this.canvas) && !GameCanvas.wasRepainted(this.canvas)) {
                // Marks a frame as queued, so later runs skip until the flag is cleared.
                GameCanvas.setRepainted(this.canvas, true);
                this.canvas.update();
                this.canvas.repaint();
            }
        } catch (Throwable error) {
            // Catching every Throwable keeps an error in one frame from ending the timer thread.
            System.out.println(new StringBuffer().append("Exception: ").append(error.toString()).toString());
            error.printStackTrace();
        }
    }
}
