/**
 * One entry per sound index that the game plays (0 to 11). SOUND_RESOURCE_IDS gives the resource
 * id of each sound and SOUND_TYPE_IDS its entry in SoundPlayer's MIME type list (3 is MIDI).
 */
public interface SoundTables {
	int[] SOUND_RESOURCE_IDS = new int[] { 155, 156, 157, 158, 159, 160, 161,
			162, 163, 164, 165, 166 };
	int[] SOUND_TYPE_IDS = new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
}
