public interface StringTable {
	/**
	 * Read by ResourceLoader.getImageNameIndex. Its positions form a separate index space, and an
	 * out-of-range id throws ArrayIndexOutOfBoundsException.
	 */
	int[] DATA_TABLE = new int[] { 120, 101493, 8982, 13937, 2092, 385, 1949,
			1745, 857, 129, 152, 223, 140, 165, 383, 201, 140, 508, 2436, 748,
			1287, 765, 645, 634, 391, 690, 314, 403, 341, 2250, 538, 1034,
			1342, 373, 257, 1351, 1898, 461, 307, 287, 570, 302, 284, 232, 308,
			533, 252, 184, 325, 615, 272, 230, 244, 443, 1594, 796, 802, 2746,
			956, 777, 626, 567, 788, 333, 322, 240, 410, 741, 356, 199, 203,
			358, 489, 930, 345, 594, 1078, 1047, 3653, 1509, 935, 599, 873,
			4287, 640, 1275, 562, 519, 3418, 568, 250, 315, 736, 558, 1054,
			3558, 16541, 1672, 3038, 3359, 3781, 6123, 11388, 8541, 5573, 843,
			1009, 14962, 7911, 1865, 257, 9069, 1763, 423, 317, 1122, 266, 439,
			840, 240, 1369, 2981, 2283, 1579, 1194, 641, 637, 702, 511, 693,
			657, 575, 706, 472, 759, 943, 3845, 2448, 1016, 2794, 1614, 1603,
			984, 2853, 454, 1720, 2116, 673, 989, 9137, 212, 13, 13, 777, 777,
			420, 418, 1322, 1604, 492, 3507, 114, 5224, 546, 3511, 6159, 456,
			3440, 582, 1537, 474, 276, 402, 10753, 11821, 8231, 11024, 10889,
			9387, 11465, 2484, 10423, 12390, 12134, 12375, 11688, 158, 1520 };

	/**
	 * A resource id is a position in this array. loadImage, openResource and getImagePath all use
	 * it, so reordering changes what every id loads. The leading slash resolves each path from the
	 * jar root rather than from the class's package. Only index 5 has a file extension.
	 */
	String[] RESOURCE_PATHS = new String[] { "/a", "/b", "/c", "/d", "/e",
			"/icon.png", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n",
			"/o", "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y",
			"/z", "/aa", "/ab", "/ac", "/ad", "/ae", "/af", "/ag", "/ah",
			"/ai", "/aj", "/ak", "/al", "/am", "/an", "/ao", "/ap", "/aq",
			"/ar", "/as", "/at", "/au", "/av", "/aw", "/ax", "/ay", "/az",
			"/ba", "/bb", "/bc", "/bd", "/be", "/bf", "/bg", "/bh", "/bi",
			"/bj", "/bk", "/bl", "/bm", "/bn", "/bo", "/bp", "/bq", "/br",
			"/bs", "/bt", "/bu", "/bv", "/bw", "/bx", "/by", "/bz", "/ca",
			"/cb", "/cc", "/cd", "/ce", "/cf", "/cg", "/ch", "/ci", "/cj",
			"/ck", "/cl", "/cm", "/cn", "/co", "/cp", "/cq", "/cr", "/cs",
			"/ct", "/cu", "/cv", "/cw", "/cx", "/cy", "/cz", "/da", "/db",
			"/dc", "/dd", "/de", "/df", "/dg", "/dh", "/di", "/dj", "/dk",
			"/dl", "/dm", "/dn", "/do", "/dp", "/dq", "/dr", "/ds", "/dt",
			"/du", "/dv", "/dw", "/dx", "/dy", "/dz", "/ea", "/eb", "/ec",
			"/ed", "/ee", "/ef", "/eg", "/eh", "/ei", "/ej", "/ek", "/el",
			"/em", "/en", "/eo", "/ep", "/eq", "/er", "/es", "/et", "/eu",
			"/ev", "/ew", "/ex", "/ey", "/ez", "/fa", "/fb", "/fc", "/fd",
			"/fe", "/ff", "/fg", "/fh", "/fi", "/fj", "/fk", "/fl", "/fm",
			"/fn", "/fo", "/fp", "/fq", "/fr", "/fs", "/ft", "/fu", "/fv",
			"/fw", "/fx", "/fy", "/fz", "/ga", "/gb", "/gc", "/gd", "/ge" };
}
