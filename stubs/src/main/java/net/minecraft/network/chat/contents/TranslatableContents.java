// Stand-in for Minecraft 1.21.1: a translation key with its arguments, resolved through Language (en_us).
package net.minecraft.network.chat.contents;

import java.util.IllegalFormatException;
import java.util.Locale;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    /** The translation with %s / %d filled from the arguments (components as their text); the template when they do not fit. */
    @Override
    public String text() {
        String template = Language.getInstance().getOrDefault(key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(Locale.ROOT, template, values);
        } catch (IllegalFormatException e) {
            return template;
        }
    }
}
