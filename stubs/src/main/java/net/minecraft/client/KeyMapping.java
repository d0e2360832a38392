// Stand-in for Minecraft 1.21.1: KeyMapping (clicks counted until consumed, down state set by the launcher).
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private int clickCount;
    private boolean isDown;

    /** The default key and the category only matter to the game's controls screen, which is not here. */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    public String getName() { return name; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    /** Pressing counts a click; releasing only lifts the key. */
    public void setDown(boolean down) {
        if (down && !isDown) clickCount++;
        isDown = down;
    }
}
