package com.quavivex.eclypsesky;

import static com.quavivex.eclypsesky.TagPayload.liveData;

/**
 * An access point's payloads, shared by the tests and the examples. Tags are those the parsers
 * read; the comments give what each payload holds.
 */
public final class Samples {
    public static final float NAN = Float.NaN;

    /** Company id 0x1234, revision 3000000000 (past Int), capabilities light, fan and action, commissioning. */
    public static byte[] manufacturerData() {
        return new TagPayload().raw(0x34, 0x12).unsigned(0x0C, 3_000_000_000L).unsigned(0x14, 0b100101).flag(0x07).bytes();
    }

    /** Fahrenheit, 16.5 to 28 by 0.5, precision 0.25, Relative, 300 fan steps with auto, rotations, every sensor. */
    public static TagPayload globalConfiguration() {
        return new TagPayload().signed(13, 1).floatValue(22, 16.5f).floatValue(30, 28f).floatValue(38, 0.5f)
                .floatValue(46, 0.25f).signed(53, 1).signed(69, 300).flag(79).signed(85, 1)
                .flag(63).flag(95).flag(103).flag(111).flag(119);
    }

    /** Lobby (0: dimmable, colour tunable, auto, enabled, 2700-6500 K), Hall (1: white tunable, enabled); then a stray group after a non-group tag. */
    public static TagPayload lightConfiguration() {
        return new TagPayload().group(0x78, new TagPayload()
                .group(8, new TagPayload().signed(5, 0).string(10, "Lobby").signed(0x15, 3).flag(0x1F).flag(0x27)
                        .unsigned(0x2C, 2700).unsigned(0x34, 6500))
                .group(8, new TagPayload().signed(5, 1).string(10, "Hall").signed(0x15, 4).flag(0x27))
                .flag(0x27)
                .group(8, new TagPayload().signed(5, 2).string(10, "Stray")));
    }

    /** Shade (0: rotations, auto, enabled), Blind (1: no rotations, enabled). */
    public static TagPayload blindConfiguration() {
        return new TagPayload().group(128, new TagPayload()
                .group(8, new TagPayload().signed(5, 0).string(10, "Shade").signed(21, 1).flag(31).flag(39))
                .group(8, new TagPayload().signed(5, 1).string(10, "Blind").flag(39)));
    }

    /** Movie (0, enabled), Off (1, disabled). */
    public static TagPayload actionConfiguration() {
        return new TagPayload().group(136, new TagPayload()
                .group(8, new TagPayload().signed(5, 0).string(10, "Movie").flag(39))
                .group(8, new TagPayload().signed(5, 1).string(10, "Off")));
    }

    /** Yellow, 21.5 °C, setpoint 22, heating, 45 %, 850 ppm, stepped fan speed 5 (speed 3), feedback 4. */
    public static byte[] globalLiveData() {
        return liveData(2, 21.5f, 22f, 1, 45, 0x52, 0x03, 5f, 4f);
    }

    /** Global intensity in auto (feedback 40); group 0 at 75 (feedback 70) coloured 0xFF8800. */
    public static byte[] lightLiveData() {
        return liveData(NAN, 40f, 75f, 70f, 0x00, 0x88, 0xFF, 0x00);
    }

    /** Global level 50 rotation 10; group 0 level in auto (feedback 30) rotation 5; group 1 level 80. */
    public static byte[] blindLiveData() {
        return liveData(50f, 48f, 10f, 12f, NAN, 30f, 5f, 6f, 80f, 80f, 0f, 0f);
    }
}
