// Stand-in for NeoForge 21.1: net.neoforged.neoforge.attachment.AttachmentHolder (data attachments; Entity extends it)
package net.neoforged.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class AttachmentHolder {
    /** Stand-in: public so the host can copy a server player's attachments to the client player. */
    public final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValueSupplier.get());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }
}
