package com.quavivex.eclypsesky;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Writes payloads in the access point's tag/value encoding, for tests and examples: a tag is a
 * variable-width integer whose low 3 bits give the kind of value that follows.
 */
public final class TagPayload {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TagPayload raw(int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
        return this;
    }

    public TagPayload varint(long value) {
        while (value >= 0x80) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return this;
    }

    public TagPayload flag(int tag) {
        return varint(tag);
    }

    public TagPayload unsigned(int tag, long value) {
        return varint(tag).varint(value);
    }

    public TagPayload signed(int tag, int value) {
        return varint(tag).varint(((value << 1) ^ (value >> 31)) & 0xFFFFFFFFL);
    }

    public TagPayload floatValue(int tag, float value) {
        varint(tag);
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array());
        return this;
    }

    /** A string counts a trailing 0 byte in its size. */
    public TagPayload string(int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        varint(tag).varint(bytes.length + 1);
        out.writeBytes(bytes);
        out.write(0);
        return this;
    }

    public TagPayload group(int tag, TagPayload body) {
        byte[] bytes = body.bytes();
        varint(tag).varint(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(bytes());
    }

    /** A BLE scan record: flags, the complete local name, one 128-bit service UUID and manufacturer data. */
    public static byte[] scanRecord(String name, String serviceUuid, byte[] manufacturerData) {
        UUID uuid = UUID.fromString(serviceUuid);
        byte[] uuidBytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        TagPayload record = new TagPayload().raw(2, 0x01, 0x06).raw(nameBytes.length + 1, 0x09);
        record.out.writeBytes(nameBytes);
        record.raw(17, 0x07);
        for (int i = 15; i >= 0; i--) {
            record.out.write(uuidBytes[i]);
        }
        record.raw(manufacturerData.length + 1, 0xFF);
        record.out.writeBytes(manufacturerData);
        return record.bytes();
    }

    /** Little-endian live data: each value a float, or a byte when given as an Integer. */
    public static byte[] liveData(Object... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (Object value : values) {
            if (value instanceof Integer) {
                buffer.put(((Integer) value).byteValue());
            } else {
                buffer.putFloat((Float) value);
            }
        }
        byte[] bytes = new byte[buffer.position()];
        buffer.rewind().get(bytes);
        return bytes;
    }
}
