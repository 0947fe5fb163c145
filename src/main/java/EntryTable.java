/**
 * Animation ids of the hero, in rows of eight directions, one row per pose. Read through
 * ResourceLoader.readTableEntry.
 */
public interface EntryTable {
	short[] ENTRIES = {
			2, 3, 4, 5, 6, 7, 8, 9, // 0 legs: standing, or airborne while attacking
			21, 22, 23, 24, 25, 26, 27, 28, // 1 legs: walking with a selection
			29, 30, 31, 32, 33, 34, 35, 36, // 2 legs: walking
			40, 41, 42, 43, 44, 45, 46, 47, // 3 idle
			50, 51, 52, 53, 54, 55, 56, 57, // 4 walking
			60, 61, 62, 63, 64, 65, 66, 67, // 5 aiming: with a selection, or after a base-1 attack
			70, 71, 72, 73, 74, 75, 76, 77, // 6 attack, base 1
			84, 85, 86, 87, 88, 89, 90, 91, // 7 attack
			104, 105, 106, 107, 108, 109, 110, 111, // 8 attack, base 3 (loops)
			112, 113, 114, 115, 116, 117, 118, 119, // 9 reload
			123, 124, 125, 126, 127, 128, 129, 130, // 10 weapon base 4 or 5, idle or walking
			143, 144, 145, 146, 147, 148, 149, 150, // 11 throw: frame 2 releases from its point 0
			165, 166, 167, 168, 169, 170, 171, 172, // 12 hurt: knocked down from frame 4
			182, 183, 184, 185, 186, 187, 188, 189, // 13 state 6 or 7
			218, 219, 220, 221, 222, 223, 224, 225, // 14 charging
			226, 227, 228, 229, 230, 231, 232, 233, // 15 finished or blocking
			238, 239, 240, 241, 242, 243, 244, 245, // 16 legs: airborne
			246, 247, 248, 249, 250, 251, 252, 253, // 17 legs: airborne, walking
			261, 262, 263, 264, 265, 266, 267, 268, // 18 airborne idle
			269, 270, 271, 272, 273, 274, 275, 276, // 19 airborne walking
			281, 282, 283, 284, 285, 286, 287, 288, // 20 airborne reload
			301, 302, 303, 304, 305, 306, 307, 308 // 21 airborne, weapon base 4 or 5
	};
}
