package com.velsatra.bard;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The device's audio effect engine, which is the host's: Robolectric's effects have no presets or
 * ranges, so these shadows (listed in robolectric.properties) configure them as a device would.
 */
public final class DeviceEffects {
    private DeviceEffects() {}

    public static final short[] NORMAL = {300, 0, 0, 0, 300};
    public static final short[] JAZZ = {400, 200, -200, 200, 500};
    public static final short[] ROCK = {500, 300, -100, 300, 500};

    /**
     * The device's equalizer: Android's reference effect, five bands within -1500..1500 mB at 0, and
     * ten presets (Normal, Classical, Dance, Flat, Folk, Heavy Metal, Hip Hop, Jazz, Pop, Rock) whose
     * levels usePreset puts on the bands.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        static final short[][] PRESETS = {NORMAL, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
                {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0}, {500, 300, 0, 100, 300},
                JAZZ, {-100, 200, 500, 100, -200}, ROCK};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(shorts((short) PRESETS.length));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(shorts((short) -1500, (short) 1500));
                case Equalizer.PARAM_BAND_LEVEL:
                    return Optional.of(shorts((short) 0));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
            if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short[] levels = PRESETS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
                for (int band = 0; band < levels.length; band++) {
                    byte[] key = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                    super.native_setParameter(8, key, 2, shorts(levels[band]).array());
                }
            }
            return super.native_setParameter(paramSize, param, valueSize, value);
        }
    }

    /** The device's bass boost: strength is supported and starts at 0. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strength(parameter);
        }
    }

    /** The device's virtualizer: strength is supported and starts at 0. */
    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strength(parameter);
        }
    }

    static Optional<ByteBuffer> strength(ByteBuffer parameter) {
        int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
        return param == BassBoost.PARAM_STRENGTH_SUPPORTED ? Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1))
                : param == BassBoost.PARAM_STRENGTH ? Optional.of(shorts((short) 0)) : Optional.empty();
    }

    static ByteBuffer shorts(short... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (short value : values) {
            buffer.putShort(value);
        }
        return buffer.rewind();
    }
}
