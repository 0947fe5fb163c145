/**
 * Three constant short lookup tables shared with the classes that implement this interface.
 */
public interface LevelTables {

    public static final short[] orderTable = new short[]{1, 2, 3, 4, 5, 7, 6, 0, 9};
    public static final short[] indexTable = new short[]{4, 1, 2, 3, -1};
    public static final short[] stepTable = new short[]{2, 4, 7, 15};
}
