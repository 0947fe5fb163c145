/**
 * Animation ids of the hero, in rows of eight directions, one row per pose. Read through
 * ResourceLoader.readTableEntry.
 */
public interface EntryTable {
	short[] ENTRIES = new short[22 * 8];
}
