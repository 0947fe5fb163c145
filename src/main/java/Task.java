/**
 * Start and stop are the only operations a task exposes.
 */
public interface Task {
	void start();
	void stop();
}
