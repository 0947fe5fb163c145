/** SKELETON: to be written (issue 6). */
public final class OrderCallback {
	OrderCallback(MOHApp app) {}
}
