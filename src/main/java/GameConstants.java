/**
 * Sizes, keys and rules of a mission, read by GameScreen.
 */
public interface GameConstants {
	/** Height of the HUD bar at the top and of the soft-key bar at the bottom. */
	int HUD_HEIGHT = 20;
	int UNIT_POOL = 32;
	/** Placed creatures and the ones spawned in play share this pool. */
	int ITEM_POOL = 48;
	int EFFECT_MAX = 16;

	/** Key bits of GameCanvas.keyToAction: an arrow or its digit. */
	int KEYS_LEFT = 0x8010;
	int KEYS_RIGHT = 0x10040;
	int KEYS_UP = 0x2004;
	int KEYS_DOWN = 0x4100;
	/** FIRE or 5: shoot, throw, or act on the creature in reach. */
	int KEYS_FIRE = 0x1020;
	/** 3 or #: next weapon. */
	int KEYS_SWITCH = 0x408;
	/** Soft-key action that opens the pause menu. */
	int ACTION_MENU = 1;

	/** Pixels within which the hero aims at a unit. */
	int SHOT_RANGE = 160;
	/** Damage of one shot by meter base 0 to 3; bases 4 and 5 are thrown. */
	int[] SHOT_DAMAGE = new int[] { 20, 30, 60, 40 };
	/** Damage a manned emplacement does to the hero who runs into it. */
	int CLAIM_DAMAGE = 100;
	/** Fuse of a planted charge (Creature type -6). */
	int CHARGE_FUSE = 6000;

	int KILL_POINTS = 100;
	int OBJECTIVE_POINTS = 500;
	int ITEM_POINTS = 50;

	/** Milliseconds: no shot after a weapon change, screen shake of a blast, end message. */
	int SWITCH_TIME = 300;
	int SHAKE_TIME = 300;
	int END_TIME = 3000;
}
