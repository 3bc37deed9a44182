/** The sound channel: play stops the clip that is playing and starts clip at the options' volume. */
public final class SoundBank {
    public GameState clip;
    private GameState playing;

    public final void play() {
        // The clip that was playing is always stopped first, so at most one clip plays at a time.
        if (playing != null) {
            playing.closeOut();
            playing = null;
        }
        int volume = GameState.root.owner.options.fadeLevel;
        // A fade level of 0 leaves the channel silent: the old clip is stopped and no new one
        // starts.
        if (clip != null && volume != 0) {
            clip.loader.start(volume);
            playing = clip;
        }
    }
}
