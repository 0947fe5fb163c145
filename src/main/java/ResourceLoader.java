import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements LookupTables, StringTable,
	DataTables, LoaderConstants, GameConstants, SoundTables, EntryTable {

	public static final int getImageNameIndex(int resourceId) {
		return DATA_TABLE[resourceId];
	}

	public static final String getImagePath(int resourceId) {
		return RESOURCE_PATHS[resourceId];
	}

	/**
	 * Returns null on any failure, including a missing resource, so callers must check the result.
	 */
	public final Image loadImage(int resourceId) {
		try {
			return Image.createImage(getImagePath(resourceId));
		} catch (Throwable t) {
			System.out.println("Exception in loadImage: "
					+ getImagePath(resourceId));
			t.printStackTrace();
			return null;
		}
	}

	public final InputStream openResource(int resourceId) {
		// Returns null when no resource exists at the path.
		return getClass().getResourceAsStream(getImagePath(resourceId));
	}

	/** The entry table is laid out in rows of eight. */
	public short readTableEntry(int pose, int direction) {
    	// Row pose starts at entry pose * 8. For example, pose 2 and direction 3 read entry 19. The
    	// direction must be 0 to 7 to stay within its row.
    	return EntryTable.ENTRIES[(pose << 3) + direction];
    }

	public ResourceLoader() {
		this("");
	}

	public ResourceLoader(String verlist) {
	}
}
