// Stand-in for Minecraft 1.21.1: FriendlyByteBuf, here a plain growable byte buffer (no netty).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writer, reader;

    public FriendlyByteBuf writeByte(int b) {
        if (writer == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writer++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[reader++];
    }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte(v);
    }

    /**
     * No five-byte limit here; the game throws on a longer VarInt.
     */
    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeUtf(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        for (byte x : b) writeByte(x);
        return this;
    }

    /**
     * No length cap here; the game rejects strings over 32767 characters.
     */
    public String readUtf() {
        int n = readVarInt();
        if (n > writer - reader) throw new IndexOutOfBoundsException("string longer than the buffer");
        String s = new String(data, reader, n, StandardCharsets.UTF_8);
        reader += n;
        return s;
    }
}
