import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Plays one sound clip of the pack through the device's media player. */
public final class Resources {
    public GameState owner;
    public byte[] data;
    private Player player;

    /** Starts the clip at a volume of 0 to 255. */
    public final void start(int volume) {
        // Closes any clip still playing, so only one player is held at a time.
        finish();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), owner.getContentType());
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps 0 to 255 onto the 0 to 100 range of VolumeControl, so 128 gives 50.
                control.setLevel(volume * 100 / 255);
            }
            player.start();
        } catch (Exception e) {
            // On any failure no player is kept, and the clip stays silent.
            player = null;
        }
    }

    public final void finish() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
