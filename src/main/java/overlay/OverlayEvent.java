package overlay;

/**
 * A key press from a floating or on-screen control: the Android key code to send to the TV.
 */
public class OverlayEvent {

    private final int keyCode;

    public OverlayEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
