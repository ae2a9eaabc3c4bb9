package com.fenlato.player;

import java.util.Map;

/**
 * The effects chain for one stream: preamp, a 10-band graphic equaliser (peaking filters), a reverb, then mono and
 * balance. Samples are doubles in -1..1, one frame (one sample per channel) at a time.
 */
final class AudioEffectsDsp {
  private static final double[] BANDS={31,62,125,250,500,1000,2000,4000,8000,16000};
  // Per room: the scale of the comb delays and their feedback.
  private static final Map<String,double[]> ROOMS=Map.of("room",new double[]{.5,.7},"hall",new double[]{1,.84},"cathedral",new double[]{1.6,.9});
  private static final double[] COMB_MS={29.7,37.1,41.1,43.7},ALLPASS_MS={5.0,1.7};
  private static final double MAX_DB=12;

  /** A non-finite value gives the fallback; others are clamped into min..max. */
  static double bounded(double value,double fallback,double min,double max){return Double.isFinite(value)?Math.max(min,Math.min(max,value)):fallback;}

  /** Holds the values as applied: gains and preamp within ±12 dB, mix 0..1, balance -1..1, a known room. */
  static final class Settings{
    final boolean enabled,reverb,mono;final double[] gains=new double[BANDS.length];final double preamp,mix,balance;final String room;
    Settings(boolean enabled,double[] gains,double preamp,boolean reverb,String room,double mix,double balance,boolean mono){
      this.enabled=enabled;this.reverb=reverb;this.mono=mono;
      for(int i=0;i<this.gains.length;i++)this.gains[i]=bounded(i<gains.length?gains[i]:0,0,-MAX_DB,MAX_DB);
      this.preamp=bounded(preamp,0,-MAX_DB,MAX_DB);this.room=ROOMS.containsKey(room)?room:"hall";
      this.mix=bounded(mix,.25,0,1);this.balance=bounded(balance,0,-1,1);
    }
  }

  private final int sampleRate,channels;
  private Settings applied;
  private double preampGain;
  private final double[][] coefficients=new double[BANDS.length][];
  private final double[][][] history;
  private double[][][] combs,allpasses;
  private int[][] combAt,allpassAt;
  private double feedback;

  AudioEffectsDsp(int sampleRate,int channels){this.sampleRate=sampleRate;this.channels=channels;history=new double[channels][BANDS.length][4];}

  /** Applies settings to one frame in place; disabled settings leave it unchanged. */
  void process(Settings settings,double[] frame){
    if(!settings.enabled)return;
    if(settings!=applied)configure(settings);
    for(int c=0;c<channels;c++){
      double x=frame[c]*preampGain;
      for(int b=0;b<BANDS.length;b++){
        double[] k=coefficients[b],h=history[c][b];if(k==null)continue;
        double y=k[0]*x+k[1]*h[0]+k[2]*h[1]-k[3]*h[2]-k[4]*h[3];
        h[1]=h[0];h[0]=x;h[3]=h[2];h[2]=y;x=y;
      }
      if(settings.reverb)x=x*(1-settings.mix)+reverb(c,x)*settings.mix;
      frame[c]=x;
    }
    if(channels==2){
      if(settings.mono){double mid=(frame[0]+frame[1])/2;frame[0]=mid;frame[1]=mid;}
      frame[0]*=Math.min(1,1-settings.balance);frame[1]*=Math.min(1,1+settings.balance);
    }
  }

  private void configure(Settings settings){
    preampGain=Math.pow(10,settings.preamp/20);
    for(int b=0;b<BANDS.length;b++){
      // A flat band, or one at or above the Nyquist range, is skipped.
      if(settings.gains[b]==0||BANDS[b]>=sampleRate*.45){coefficients[b]=null;continue;}
      // Peaking filter, one octave wide (Q 1.41), from the RBJ audio EQ cookbook.
      double a=Math.pow(10,settings.gains[b]/40),w=2*Math.PI*BANDS[b]/sampleRate,alpha=Math.sin(w)/(2*1.41),cos=Math.cos(w),a0=1+alpha/a;
      coefficients[b]=new double[]{(1+alpha*a)/a0,-2*cos/a0,(1-alpha*a)/a0,-2*cos/a0,(1-alpha/a)/a0};
    }
    if(applied==null||!applied.room.equals(settings.room)){
      double[] room=ROOMS.get(settings.room);feedback=room[1];
      combs=new double[channels][COMB_MS.length][];allpasses=new double[channels][ALLPASS_MS.length][];
      combAt=new int[channels][COMB_MS.length];allpassAt=new int[channels][ALLPASS_MS.length];
      for(int c=0;c<channels;c++){
        // The second channel's delays are slightly longer, which widens the reverb.
        for(int i=0;i<COMB_MS.length;i++)combs[c][i]=new double[(int)(COMB_MS[i]*room[0]*sampleRate/1000)+23*c+1];
        for(int i=0;i<ALLPASS_MS.length;i++)allpasses[c][i]=new double[(int)(ALLPASS_MS[i]*sampleRate/1000)+23*c+1];
      }
    }
    applied=settings;
  }

  // Parallel feedback combs (inputs scaled by 1 - feedback for unit gain), then two allpass stages.
  private double reverb(int c,double x){
    double wet=0;
    for(int i=0;i<combs[c].length;i++){
      double[] line=combs[c][i];int at=combAt[c][i];double y=line[at];
      line[at]=x*(1-feedback)+y*feedback;combAt[c][i]=(at+1)%line.length;wet+=y;
    }
    wet/=combs[c].length;
    for(int i=0;i<allpasses[c].length;i++){
      double[] line=allpasses[c][i];int at=allpassAt[c][i];double y=line[at];
      line[at]=wet+y*.5;allpassAt[c][i]=(at+1)%line.length;wet=y-wet;
    }
    return wet;
  }
}
