// Stand-in for NeoForge 21.1: net.neoforged.neoforge.attachment.AttachmentType
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    final Supplier<T> defaultValueSupplier;

    private AttachmentType(Supplier<T> defaultValueSupplier) { this.defaultValueSupplier = defaultValueSupplier; }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) { return new Builder<>(defaultValueSupplier); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValueSupplier;

        private Builder(Supplier<T> defaultValueSupplier) { this.defaultValueSupplier = defaultValueSupplier; }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValueSupplier); }
    }
}
