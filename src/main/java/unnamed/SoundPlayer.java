/*
 * Holds one static volume value shared by sound playback code.
 */
package unnamed;

public final class SoundPlayer {
	static int volume;
}
