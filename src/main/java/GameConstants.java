/**
 * Resource ids of the mission maps and their tile image, read by GameScreen.
 */
public interface GameConstants {
}
