/*
 * Checks AnimationGroup timing on frames built here: frames hold for their durations, one-shot
 * groups stop on the last frame, looping ones wrap, and a sprite waits its delay before moving to
 * its target, read through getCenterX and getCenterY.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnimationGroupTest {

    /** A frame of the given length with one sprite moving as given (the camera follows it). */
    private static AnimationFrame frame(int ms, int x, int y, int tx, int ty, int speed, int delay) {
        AnimationFrame f = new AnimationFrame();
        f.setDuration((short) ms);
        f.initSprites(1);
        f.addSprite((short) 0, (short) x, (short) y, (short) tx, (short) ty, (short) speed, (short) delay, (short) 0, 0);
        return f;
    }

    /** Two still frames of 300 and 200 ms, the first at x 10, the second at x 20. */
    private static AnimationGroup twoFrames(boolean looping) {
        AnimationGroup group = new AnimationGroup();
        group.initFrames(2);
        // Start equals target, so x tells which frame shows.
        group.addFrame(frame(300, 10, 0, 10, 0, 0, 0));
        group.addFrame(frame(200, 20, 0, 20, 0, 0, 0));
        group.setLooping(looping);
        return group;
    }

    @Test
    void oneShotGroupPlaysEachFrameForItsTimeThenStopsOnTheLast() {
        AnimationGroup group = twoFrames(false);
        // 299 ms is 1 short of frame 0's 300; the next 1 ms shows frame 1, and 500 ms in all ends
        // the group.
        group.update(299);
        assertEquals(10, group.getCenterX());
        group.update(1);
        assertEquals(20, group.getCenterX());
        group.update(199);
        assertFalse(group.isFinished());
        group.update(1);
        assertTrue(group.isFinished());
        assertEquals(20, group.getCenterX());
    }

    @Test
    void loopingGroupStartsAgainAndNeverFinishes() {
        AnimationGroup group = twoFrames(true);
        group.update(300);
        // 300 + 200 ms wraps back to frame 0 at x 10.
        group.update(200);
        assertFalse(group.isFinished());
        assertEquals(10, group.getCenterX());
    }

    @Test
    void spriteWaitsItsDelayThenMovesAtItsSpeedAndStopsAtTheTarget() {
        AnimationGroup group = new AnimationGroup();
        group.initFrames(1);
        group.addFrame(frame(5000, 0, 0, 100, 50, 100, 500));
        // Still within the 500 ms delay; by 1000 ms it has moved for 500 ms and stands halfway at
        // (50, 25), and by 3000 ms it rests on the target.
        group.update(400);
        assertEquals(0, group.getCenterX());
        group.update(600);
        assertEquals(50, group.getCenterX());
        assertEquals(25, group.getCenterY());
        group.update(2000);
        assertEquals(100, group.getCenterX());
        assertEquals(50, group.getCenterY());
    }
}
