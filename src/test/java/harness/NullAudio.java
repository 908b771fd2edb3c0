/*
 * Offers one mixer built as a dynamic proxy whose line takes audio and discards it. line() makes a
 * proxy for the given interface, and one handler answers for both the mixer and its
 * SourceDataLine, choosing each reply by method name; getLine makes a new line proxy every time.
 * Each proxy keeps its own open flag and format in one-element arrays captured by the lambda.
 * write sleeps for as long as the bytes would take to play, which holds a writing loop to
 * real-time pace.
 */
package harness;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, which these machines lack: one mixer whose output line takes the
 * audio and drops it, at the pace a real line would. With it Java Sound's synthesizer opens, so
 * the game's MIDI players start and play as on a phone. Found through META-INF/services.
 */
public final class NullAudio extends MixerProvider {
    /**
     * An empty anonymous subclass, because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "a line that drops its audio", "1") { };
    /**
     * The only line offered: a source line for 44.1 kHz, 16-bit, stereo, signed little-endian PCM,
     * with buffer sizes from 0 to 1 MiB.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat[] {new AudioFormat(44100, 16, 2, true, false)}, 0, 1 << 20);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // The requested info is not checked; every call returns a new mixer proxy.
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        // The format in use until open(AudioFormat, ...) replaces it; write uses it to pace
        // itself.
        AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        boolean[] open = {false};
        return Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                // With no argument the one line is listed; with an info it is listed only if that
                // info matches the line.
                case "getSourceLineInfo": return args == null || ((Line.Info) args[0]).matches(LINE) ? new Line.Info[] {LINE} : new Line.Info[0];
                // These return empty arrays built from the method's declared return type, so each
                // caller gets the exact array class the interface declares.
                case "getTargetLineInfo": case "getTargetLines": case "getSourceLines": return m.getReturnType().cast(java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0));
                case "isLineSupported": return ((Line.Info) args[0]).matches(LINE);
                case "getLine": return line(SourceDataLine.class);
                // NOT_SPECIFIED tells callers there is no stated limit on how many lines may be
                // open.
                case "getMaxLines": return AudioSystem_NOT_SPECIFIED;
                case "getLineInfo": return type == Mixer.class ? new Line.Info(Mixer.class) : LINE;
                // The mixer's open() has no arguments, so args is null; a line's open(format, ...)
                // also records the format.
                case "open": open[0] = true; if (args != null && args[0] instanceof AudioFormat) format[0] = (AudioFormat) args[0]; return null;
                case "close": open[0] = false; return null;
                case "isOpen": case "isRunning": case "isActive": return open[0];
                case "getControls": return new Control[0];
                case "isControlSupported": case "isSynchronizationSupported": return false;
                case "getControl": throw new IllegalArgumentException("no controls");
                case "write":
                    // Example: 4096 bytes at 44100 frames/s with 4-byte frames sleeps
                    // 4096*1000/(44100*4), about 23 ms.
                    Thread.sleep((long) ((Integer) args[2] * 1000L / (format[0].getFrameRate() * format[0].getFrameSize())));
                    // Every byte passed in is reported as written.
                    return args[2];
                case "getFormat": return format[0];
                // Buffer size and available both report a fixed 64 KiB, so a writer never sees a
                // full buffer.
                case "getBufferSize": case "available": return 1 << 16;
                case "getFramePosition": return 0;
                case "getLongFramePosition": case "getMicrosecondPosition": return 0L;
                case "getLevel": return 0f;
                // Proxy sends equals and hashCode to the handler too, so they are answered here by
                // identity.
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return "NullAudio " + type.getSimpleName();
                // null is a valid result for the void methods that fall through to this case.
                default: return null; // start, stop, drain, flush, listeners, synchronize
            }
        });
    }

    /**
     * Kept as a constant so the getMaxLines case can return it.
     */
    private static final int AudioSystem_NOT_SPECIFIED = javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
}
