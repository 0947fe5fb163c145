/**
 * Resource ids of the sprite bank's files, read by AudioPlayer, and the sizes of the bank.
 */
public interface LoaderConstants {
	/** Cells: regions of sprite images with their offsets and points. */
	int BANK_CELLS = 0;
	/** Animations: frame lists and the ranges of animation ids that use them. */
	int BANK_ANIMS = 1;
	/** The palette that applyColor sets. */
	int BANK_COLORS = 2;
	int BANK_ANIM_COUNT = 700;
	/** Sprite ids are resource ids, the highest of them 150. */
	int BANK_SPRITE_COUNT = 151;
}
