/*
 * Tests the effects chain in two ways. End to end, a generated tone plays through the app and the
 * processor's counters are read from PlaybackService. Directly, one buffer goes through a fresh
 * AudioEffectsProcessor. A third test checks that setAudioEffects clamps its input, that getState
 * reports the clamped values, and that they survive a restart.
 */
package com.fenlato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;

public class AudioEffectsTest extends AppTestBase {
  /**
   * Served by the download stub from the file that Host.tone writes under id fx.
   */
  private static final String TONE = "https://app.offline-player.example/api/download-song?id=fx&delivery=native";

  @Test
  public void effectsChangeThePlayingAudio() throws Exception {
    Host.tone("fx", 30, 440);
    ok("NativeAudioPlayer", "setQueue", "{\"items\":[{\"id\":\"fx\",\"audioUrl\":\"" + TONE + "\"}]}");
    awaitPlaying();
    long frames = PlaybackService.instance.effectsProcessedFrames();
    double plain = PlaybackService.instance.effectsOutputEnergy();
    assertTrue(frames > 0 && plain > 0);
    // A +6 dB preamp multiplies amplitude by 10^(6/20) ≈ 2.0, so energy by about 3.98. The check
    // for more than 3 times leaves a margin, and the 1 kHz band adds a little for a 440 Hz tone.
    ok("NativeAudioPlayer", "setAudioEffects", "{\"effects\":{\"enabled\":true,\"gains\":[0,0,0,0,0,6,0,0,0,0],\"preamp\":6}}");
    // Settings apply from the next buffer on, so playback has to run in real time for new buffers
    // to pass.
    host.idle(2500);
    assertTrue(PlaybackService.instance.effectsProcessedFrames() > frames);
    assertTrue(PlaybackService.instance.effectsOutputEnergy() > plain * 3);
  }

  @Test
  public void appliedSettingsAreStoredClampedAndReloadedOnTheNextStart() throws Exception {
    // Every field is out of range: gains 40 and -40, preamp -30, unknown room "garage", mix 2,
    // balance -3, rate 3, pitch mode "other".
    ok("NativeAudioPlayer", "setAudioEffects", "{\"effects\":{\"enabled\":true,\"gains\":[40,-40,3],\"preamp\":-30,\"reverb\":true,"
        + "\"room\":\"garage\",\"mix\":2,\"balance\":-3,\"mono\":true},\"playbackRate\":3,\"pitchMode\":\"other\"}");
    // Clamped: ±40 becomes ±12, the seven missing bands become 0, preamp is -12, the room falls
    // back to hall, mix is 1, balance -1, rate 2, and pitch mode clean.
    String expected = "{\"effects\":{\"enabled\":true,\"gains\":[12,-12,3,0,0,0,0,0,0,0],\"preamp\":-12,\"reverb\":true,\"room\":\"hall\","
        + "\"mix\":1,\"balance\":-1,\"mono\":true},\"playbackRate\":2,\"pitchMode\":\"clean\"}";
    assertEquals(new JSONObject(expected).toString(), state().getJSONObject("audioEffects").toString());
    // After the restart, only what PlaybackService saved can bring these values back.
    host.restart();
    assertEquals(new JSONObject(expected).toString(), state().getJSONObject("audioEffects").toString());
    ok("NativeAudioPlayer", "setAudioEffects", "{\"playbackRate\":0.1}");
    // The rate's lower bound is 0.25, so 0.1 is raised to it.
    assertEquals(0.25, state().getJSONObject("audioEffects").getDouble("playbackRate"), 0);
  }

  @Test
  public void processorShapesChannelsAndNeverWrapsAround() throws Exception {
    // Left: a loud 1 kHz tone; right: silence.
    short[] mono = run(new AudioEffectsDsp.Settings(true, new double[10], 0, false, "hall", 0, 0, true), 20000);
    // With mono on, both samples of each frame hold the same mid value.
    for (int i = 0; i < mono.length; i += 2) assertEquals(mono[i], mono[i + 1]);
    // With balance -1 the right gain is min(1, 1 - 1) = 0 and the left is min(1, 2) = 1, so the
    // right channel is all zeros.
    short[] left = run(new AudioEffectsDsp.Settings(true, new double[10], 0, false, "hall", 0, -1, false), 20000);
    for (int i = 0; i < left.length; i += 2) assertEquals(0, left[i + 1]);
    // +12 dB is about 3.98 times, so 20000 becomes about 79600, well past 32767. Clamping keeps
    // the sign and a magnitude at least that of the unprocessed input, where wrapping around would
    // flip the sign.
    short[] loud = run(new AudioEffectsDsp.Settings(true, new double[10], 12, false, "hall", 0, 0, false), 20000);
    short[] off = run(new AudioEffectsDsp.Settings(false, new double[10], 12, false, "hall", 0, 0, false), 20000);
    for (int i = 0; i < loud.length; i += 2) {
      assertTrue(Integer.signum(loud[i]) == Integer.signum(off[i]) || off[i] == 0);
      assertTrue(Math.abs(loud[i]) >= Math.abs(off[i]));
    }
    short[] reverb = run(new AudioEffectsDsp.Settings(true, new double[10], 0, true, "cathedral", 1, 0, false), 20000);
    // With mix 1 only the wet signal is output, so frame 0 is silent because the delay lines start
    // empty. Index 8000 is left-channel frame 4000 (about 91 ms), after the longest cathedral
    // comb, 43.7 × 1.6 ≈ 70 ms, has sent signal back.
    assertTrue(reverb[0] == 0 && reverb[8000] != 0 && reverb[8000] != off[8000]);
  }

  /**
   * configure only records the format; the flush that follows makes it the input format, and
   * queueInput reads that input format.
   */
  private static short[] run(AudioEffectsDsp.Settings settings, int amplitude) throws Exception {
    AudioEffectsProcessor processor = new AudioEffectsProcessor();
    processor.setSettings(settings);
    processor.configure(new AudioFormat(44100, 2, C.ENCODING_PCM_16BIT));
    processor.flush();
    // 4410 frames are 0.1 s at 44100 Hz, 4 bytes per stereo frame. Native order matches the order
    // the processor's output buffer is read in.
    ByteBuffer input = ByteBuffer.allocateDirect(4410 * 4).order(ByteOrder.nativeOrder());
    for (int i = 0; i < 4410; i++) input.putShort((short) (Math.sin(2 * Math.PI * 1000 * i / 44100) * amplitude)).putShort((short) 0);
    input.flip();
    processor.queueInput(input);
    ByteBuffer output = processor.getOutput().order(ByteOrder.nativeOrder());
    short[] samples = new short[output.remaining() / 2];
    output.asShortBuffer().get(samples);
    return samples;
  }
}
