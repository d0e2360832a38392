// Stand-in for NeoForge 21.1: InputEvent (game bus), the mouse scroll and the use/attack key events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    /** Fired for the use key (right click) and the attack key (left click); when cancelled the hand still swings unless told not to. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean useItem;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(boolean useItem) { this.useItem = useItem; }

        public boolean isUseItem() { return useItem; }

        public void setSwingHand(boolean value) { handSwing = value; }

        public boolean shouldSwingHand() { return handSwing; }
    }
}
