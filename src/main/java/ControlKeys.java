/**
 * Shares one constant array of four key codes with implementing classes.
 */
public interface ControlKeys {

    public static final int[] keyCodes = new int[]{155, 156, 157, 158};
}
