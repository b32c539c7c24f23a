// Stand-in for the game's Ogg Vorbis stream: decodes an .ogg (through JOrbis) to 16-bit signed little-endian PCM.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import javax.sound.sampled.AudioFormat;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class JOrbisAudioStream implements Closeable {
    private static final int READ_SIZE = 4096;
    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block = new Block(dsp);
    private final AudioFormat format;
    private final float[][][] pcm = new float[1][][];
    private final int[] offsets;
    /** Frames handed out so far. */
    private long frames;
    /** The last page (end-of-stream flag) has been fed to the stream. */
    private boolean lastPage;
    private boolean closed;

    /** Reads the three Vorbis headers; fails when the input is not Ogg Vorbis. */
    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        sync.init();
        if (!nextPage()) throw new IOException("Not an Ogg stream: no page");
        stream.init(page.serialno());
        info.init();
        Comment comment = new Comment();
        comment.init();
        if (stream.pagein(page) < 0 || stream.packetout(packet) != 1 || info.synthesis_headerin(comment, packet) < 0)
            throw new IOException("Not an Ogg Vorbis stream");
        int headers = 1;
        while (headers < 3) {
            int result = stream.packetout(packet);
            if (result < 0) throw new IOException("Corrupt Vorbis header");
            if (result > 0) {
                if (info.synthesis_headerin(comment, packet) < 0) throw new IOException("Invalid Vorbis header " + headers);
                headers++;
            } else if (nextPage()) {
                stream.pagein(page);
            } else {
                throw new IOException("End of stream inside the Vorbis headers");
            }
        }
        dsp.synthesis_init(info);
        block.init(dsp);
        offsets = new int[info.channels];
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    /** 16-bit signed little-endian PCM, the stream's channels interleaved, at the stream's rate. */
    public AudioFormat getFormat() { return format; }

    /** Decodes the rest of the stream: the buffer holds it from position zero to the limit. */
    public ByteBuffer readAll() throws IOException {
        Pcm out = new Pcm();
        while (decodePacket(out)) {
            // keep decoding
        }
        return ByteBuffer.wrap(out.bytes, 0, out.size).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        block.clear();
        dsp.clear();
        info.clear();
        stream.clear();
        sync.clear();
        input.close();
    }

    /** Next Ogg page into {@link #page}, reading input as needed; false at the end of the input. */
    private boolean nextPage() throws IOException {
        while (true) {
            int result = sync.pageout(page);
            if (result > 0) return true;
            if (result < 0) continue; // skipped garbage or a hole: look for the next page
            int index = sync.buffer(READ_SIZE);
            int read = input.read(sync.data, index, READ_SIZE);
            if (read <= 0) return false;
            sync.wrote(read);
        }
    }

    /** Decodes the next audio packet into {@code out}; false once the stream has no more. */
    private boolean decodePacket(Pcm out) throws IOException {
        if (closed) throw new IOException("Stream closed");
        while (true) {
            int result = stream.packetout(packet);
            if (result > 0) {
                if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                // The last packet's granule position is the stream's true length: the final block
                // is padded, and what lies past that position is not part of the sound.
                long end = lastPage && packet.granulepos >= 0 ? packet.granulepos : Long.MAX_VALUE;
                emit(out, end);
                return true;
            }
            if (result < 0) continue; // a lost packet: go on with the next
            if (lastPage || !nextPage()) return false;
            stream.pagein(page);
            if (page.eos() != 0) lastPage = true;
        }
    }

    /** Hands out the frames the decoder has ready, none past frame {@code end}. */
    private void emit(Pcm out, long end) {
        int channels = info.channels;
        int ready;
        while ((ready = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
            int take = (int) Math.max(0, Math.min(ready, end - frames));
            out.reserve(take * channels * 2);
            float[][] samples = pcm[0];
            for (int i = 0; i < take; i++) {
                for (int channel = 0; channel < channels; channel++) {
                    float value = samples[channel][offsets[channel] + i];
                    out.add((short) Math.clamp(Math.round(value * 32767.0f), -32768, 32767));
                }
            }
            frames += take;
            dsp.synthesis_read(ready);
        }
    }

    /** A growing little-endian 16-bit sample buffer. */
    private static final class Pcm {
        byte[] bytes = new byte[1 << 16];
        int size;

        void reserve(int more) {
            if (size + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + more));
        }

        void add(short sample) {
            bytes[size++] = (byte) sample;
            bytes[size++] = (byte) (sample >> 8);
        }
    }
}
