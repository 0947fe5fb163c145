/**
 * Resource ids of the sprite bank's files, read by AudioPlayer.
 */
public interface LoaderConstants {
}
