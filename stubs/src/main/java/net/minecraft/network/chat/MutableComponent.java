// Stand-in for Minecraft 1.21.1: a component that siblings can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * No Style is kept, unlike the game's component, so formatting is dropped.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public String toString() { return getString(); }
}
