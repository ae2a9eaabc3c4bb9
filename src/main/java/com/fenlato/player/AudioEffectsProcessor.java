package com.fenlato.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Runs AudioEffectsDsp over the 16-bit PCM (mono or stereo) in DefaultAudioSink's processor chain. Settings set from
 * another thread apply from the next buffer on.
 */
final class AudioEffectsProcessor extends BaseAudioProcessor {
  private volatile AudioEffectsDsp.Settings settings=new AudioEffectsDsp.Settings(false,new double[0],0,false,"hall",.25,0,false);
  private AudioEffectsDsp dsp;
  private volatile long processedFrames;
  private volatile double outputEnergy;

  void setSettings(AudioEffectsDsp.Settings settings){this.settings=settings;}
  long processedFrames(){return processedFrames;}
  /** The mean square of the last output buffer's samples, in -1..1 units. */
  double outputEnergy(){return outputEnergy;}

  @Override
  protected AudioFormat onConfigure(AudioFormat format)throws UnhandledAudioFormatException{
    if(format.encoding!=C.ENCODING_PCM_16BIT||format.channelCount<1||format.channelCount>2)throw new UnhandledAudioFormatException(format);
    return format;
  }

  @Override
  public void queueInput(ByteBuffer input){
    int channels=inputAudioFormat.channelCount,frames=input.remaining()/(2*channels);
    if(frames==0)return;
    if(dsp==null)dsp=new AudioEffectsDsp(inputAudioFormat.sampleRate,channels);
    AudioEffectsDsp.Settings current=settings;
    ByteBuffer output=replaceOutputBuffer(frames*2*channels);
    double[] frame=new double[channels];double sum=0;
    for(int f=0;f<frames;f++){
      for(int c=0;c<channels;c++)frame[c]=input.getShort()/32768.0;
      dsp.process(current,frame);
      for(int c=0;c<channels;c++){
        // Clamped, so loud output clips instead of wrapping around.
        short sample=(short)Math.max(Short.MIN_VALUE,Math.min(Short.MAX_VALUE,Math.round(frame[c]*32768)));
        output.putShort(sample);sum+=(sample/32768.0)*(sample/32768.0);
      }
    }
    input.position(input.limit());
    output.flip();
    processedFrames+=frames;outputEnergy=sum/(frames*channels);
  }

  // Filter and reverb state starts afresh after a seek or a new format.
  @Override protected void onFlush(){dsp=null;}
  @Override protected void onReset(){dsp=null;}
}
