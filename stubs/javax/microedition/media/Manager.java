/*
 * A stand-in for the handset's media system (MMAPI's Manager), for machines without an audio line.
 * It is on the run and test class path only, ahead of MicroEmulator's jar, and never in the game's jar.
 * It checks the data with javax.sound; its players play nothing.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Makes silent players for MIDI and WAV data. */
public final class Manager {

	/**
	 * Reads the whole stream (leaving it open) and returns an unrealized player for it. Throws
	 * MediaException for a null stream, a type other than audio/midi and audio/x-wav, or data
	 * javax.sound cannot parse as a MIDI sequence or a WAV file.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null)
			throw new MediaException("no stream");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = stream.read(buf)) != -1;)
			out.write(buf, 0, n);
		boolean midi = "audio/midi".equals(type);
		if (!midi && !"audio/x-wav".equals(type))
			throw new MediaException("unsupported type " + type);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		long duration;
		try {
			if (midi) {
				duration = MidiSystem.getSequence(in).getMicrosecondLength();
			} else {
				AudioFileFormat file = AudioSystem.getAudioFileFormat(in);
				if (file.getType() != AudioFileFormat.Type.WAVE)
					throw new UnsupportedAudioFileException("not WAV: " + file.getType());
				long frames = file.getFrameLength();
				float rate = file.getFormat().getFrameRate();
				duration = frames < 0 || rate <= 0 ? Player.TIME_UNKNOWN : (long) (frames * 1000000.0 / rate);
			}
		} catch (Exception ex) {
			throw new MediaException("cannot parse " + type + ": " + ex);
		}
		return new SilentPlayer(type, duration);
	}
}
