/*
 * Runs the app's media session service around one ExoPlayer, inserting an effects processor into
 * its audio sink and persisting both the effects settings and a queue snapshot in
 * SharedPreferences. onCreate needs its order: build the player, then the jam helper, then apply
 * the saved effects, restore the saved queue paused, and only then create the session. The queue
 * snapshot is rewritten after every batch of player events and every five seconds while playing. A
 * restoring flag shared by the listener, persistPlaybackState and restorePlaybackState keeps the
 * restore from saving over the snapshot it reads. While shuffle is on, the player is held to an
 * identity shuffle order.
 */
package com.fenlato.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends MediaSessionService {
  private static final String PLAYBACK_PREFERENCES="jwv_native_playback";
  private static final String PLAYBACK_SNAPSHOT="queue_snapshot_v1";
  private static final String EFFECTS_PREFERENCES="effects_v1";
  private static final long PLAYBACK_CHECKPOINT_MS=5000L;
  private ExoPlayer player;
  private MediaSession mediaSession;
  private final AudioEffectsProcessor effectsProcessor=new AudioEffectsProcessor();
  private JSONObject effectsState=new JSONObject();
  private NativeJam jam;
  /**
   * Set in onCreate once the player exists and cleared in onDestroy, so other code can reach the
   * running service.
   */
  static PlaybackService instance;
  private Handler playbackCheckpointHandler;
  /**
   * True from the start of a restore until the restore's own player events have been delivered;
   * while set, the listener and persistPlaybackState do nothing.
   */
  private boolean restoringSnapshot;
  /**
   * Queue key for which the identity shuffle order was last applied; it is empty whenever shuffle
   * is off.
   */
  private String materializedQueueKey="";
  private boolean materializedShuffleEnabled;
  /**
   * Saves and then reschedules itself; because schedulePlaybackCheckpoint only posts while
   * playing, the loop stops once playback pauses, ends or the queue empties.
   */
  private final Runnable playbackCheckpoint=new Runnable(){public void run(){persistPlaybackState();schedulePlaybackCheckpoint();}};
  private final Player.Listener playbackStateListener=new Player.Listener(){
    public void onEvents(Player p,Player.Events e){
      // Events raised by setMediaItems and the other restore calls are ignored so they cannot
      // overwrite the snapshot being restored.
      if(restoringSnapshot)return;
      // Runs first so that a changed queue gets its identity order before being saved.
      enforceMaterializedQueueOrder();
      persistPlaybackState();
      schedulePlaybackCheckpoint();
    }
  };

  void configureEffects(JSONObject state){
    if(state==null)return;
    // A missing effects object falls back to defaults, and each of the 10 gains reads 0.0 when the
    // array or that entry is missing.
    JSONObject effects=state.optJSONObject("effects");if(effects==null)effects=new JSONObject();
    JSONArray array=effects.optJSONArray("gains");double[] gains=new double[10];
    for(int i=0;i<gains.length;i++)gains[i]=array==null?0.0:array.optDouble(i,0.0);
    AudioEffectsDsp.Settings settings=new AudioEffectsDsp.Settings(effects.optBoolean("enabled",false),gains,
        effects.optDouble("preamp",0.0),effects.optBoolean("reverb",false),effects.optString("room","hall"),
        effects.optDouble("mix",.25),effects.optDouble("balance",0.0),effects.optBoolean("mono",false));
    effectsProcessor.setSettings(settings);
    // Passed through AudioEffectsDsp.bounded with the arguments 1.0, .25 and 2.0.
    double rate=AudioEffectsDsp.bounded(state.optDouble("playbackRate",1.0),1.0,.25,2.0);
    // Any pitch mode other than "classic" is stored as "clean".
    String mode="classic".equals(state.optString("pitchMode"))?"classic":"clean";
    // Classic ties pitch to speed, so rate 1.5 also raises pitch 1.5 times, while clean keeps
    // pitch at 1 whatever the speed.
    if(player!=null)player.setPlaybackParameters(new PlaybackParameters((float)rate,"classic".equals(mode)?(float)rate:1f));
    try{
      // The stored state is rebuilt from the settings object rather than copied from the input, so
      // only the known fields are persisted.
      effectsState=new JSONObject().put("effects",new JSONObject()
        .put("enabled",settings.enabled).put("gains",new JSONArray(settings.gains)).put("preamp",settings.preamp)
        .put("reverb",settings.reverb).put("room",settings.room).put("mix",settings.mix)
        .put("balance",settings.balance).put("mono",settings.mono)).put("playbackRate",rate).put("pitchMode",mode);
      // If building the JSON throws, both the in-memory state and the stored preference keep their
      // previous values.
      preferences().edit().putString(EFFECTS_PREFERENCES,effectsState.toString()).apply();
    }catch(Exception ignored){}
  }
  JSONObject effectsState(){return effectsState;}
  long effectsProcessedFrames(){return effectsProcessor.processedFrames();}
  double effectsOutputEnergy(){return effectsProcessor.outputEnergy();}
  void configureJam(JSONObject config)throws Exception{jam.configure(config);} 
  void syncJam(JSONObject state){jam.apply(state);} 
  void nativeOwner(boolean owner){jam.setOwner(owner);} 
  /**
   * Returns false instead of throwing before onCreate has created the jam helper or after
   * onDestroy has run.
   */
  boolean isNativeOwner(){return jam!=null&&jam.isOwner();} 
  boolean isJamConnected(){return jam!=null&&jam.isJoined();}

  @Override
  public void onCreate(){
    super.onCreate();
    playbackCheckpointHandler=new Handler(Looper.getMainLooper());
    // Constant-bitrate seeking lets the player seek inside streams that carry no seek index,
    // estimating the position from the bitrate.
    DefaultExtractorsFactory extractorsFactory=new DefaultExtractorsFactory()
        .setConstantBitrateSeekingEnabled(true)
        .setConstantBitrateSeekingAlwaysEnabled(true);
    DefaultRenderersFactory renderersFactory=new DefaultRenderersFactory(this){
      @Override protected AudioSink buildAudioSink(Context context,boolean enableFloatOutput,boolean enableAudioTrackPlaybackParams){
        // Float output and AudioTrack playback parameters are turned off, so speed and pitch are
        // applied inside the sink's own processing, with effectsProcessor as its only added
        // processor.
        return new DefaultAudioSink.Builder(context).setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(false)
            .setAudioProcessors(new AudioProcessor[]{effectsProcessor}).build();
      }
    };
    player=new ExoPlayer.Builder(this,renderersFactory)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(this,extractorsFactory)).build();
    instance=this;
    // NativeJam receives the finished player, so it must be created after build() and before
    // anything that reaches jam.
    jam=new NativeJam(player);
    // The second argument lets the player request and follow audio focus itself.
    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),true);
    // Pauses playback when the output becomes noisy, for example when headphones are unplugged.
    player.setHandleAudioBecomingNoisy(true);
    player.setWakeMode(C.WAKE_MODE_NETWORK);
    player.addListener(playbackStateListener);
    // Saved effects are applied before the restore so the restored queue already plays with the
    // saved rate and pitch; unreadable JSON falls back to the defaults of an empty object.
    try{configureEffects(new JSONObject(preferences().getString(EFFECTS_PREFERENCES,"{}")));}catch(Exception error){configureEffects(new JSONObject());}
    restorePlaybackState();
    mediaSession=new MediaSession.Builder(this,player).setMediaButtonPreferences(Arrays.asList(
      new CommandButton.Builder(CommandButton.ICON_PREVIOUS).setPlayerCommand(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM).setDisplayName("Previous track").setSlots(CommandButton.SLOT_BACK).build(),
      new CommandButton.Builder(CommandButton.ICON_NEXT).setPlayerCommand(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM).setDisplayName("Next track").setSlots(CommandButton.SLOT_FORWARD).build()
    )).build();
  }

  @Override
  public void onUpdateNotification(MediaSession session,boolean startInForegroundRequired){
    // Keeps the service in the foreground while this device owns an active jam, even when the
    // player alone would not need it.
    boolean jamForegroundRequired=jam!=null&&jam.isOwner()&&jam.isActive();
    super.onUpdateNotification(session,startInForegroundRequired||jamForegroundRequired);
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo){return mediaSession;}
  @Override
  public void onTaskRemoved(Intent rootIntent){persistPlaybackState();super.onTaskRemoved(rootIntent);}

  /**
   * Any pending checkpoint is removed first, so at most one is queued, and a new one is posted
   * only for a non-empty queue that is set to play and has not ended.
   */
  private void schedulePlaybackCheckpoint(){if(playbackCheckpointHandler==null)return;playbackCheckpointHandler.removeCallbacks(playbackCheckpoint);if(player!=null&&player.getMediaItemCount()>0&&player.getPlayWhenReady()&&player.getPlaybackState()!=Player.STATE_ENDED)playbackCheckpointHandler.postDelayed(playbackCheckpoint,PLAYBACK_CHECKPOINT_MS);}

  // While shuffle is on, playback follows the queue's own order; the order is reset whenever the queue changes.
  private void enforceMaterializedQueueOrder(){
    // Turning shuffle off clears the key, so turning it back on applies the identity order again.
    if(player==null)return;
    if(!player.getShuffleModeEnabled()){
      materializedShuffleEnabled=false;materializedQueueKey="";return;
    }
    // The key lists index and media id line by line, such as "0:a\n1:b\n", so any insertion,
    // removal or move changes it.
    int count=player.getMediaItemCount();StringBuilder key=new StringBuilder();
    for(int i=0;i<count;i++)key.append(i).append(':').append(player.getMediaItemAt(i).mediaId).append('\n');
    String current=key.toString();
    // setShuffleOrder raises player events that call back here; the matching key ends that second
    // call instead of looping.
    if(materializedShuffleEnabled&&materializedQueueKey.equals(current))return;
    // An identity order of 0, 1, …, count-1 makes shuffle-mode navigation follow the queue
    // indices.
    int[] order=new int[count];for(int i=0;i<count;i++)order[i]=i;
    materializedShuffleEnabled=true;materializedQueueKey=current;
    player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(order,0));
  }

  private void persistPlaybackState(){
    if(player==null||restoringSnapshot)return;
    try{
      JSONObject snapshot=new JSONObject();
      JSONArray items=new JSONArray();
      // The saved index counts only the saved items before the current one.
      int current=player.getCurrentMediaItemIndex(),currentIndex=0;boolean currentSaved=false;
      for(int i=0;i<player.getMediaItemCount();i++){
        MediaItem item=player.getMediaItemAt(i);
        MediaItem.LocalConfiguration configuration=item.localConfiguration;
        // Items without a local URI cannot be replayed and are left out of the snapshot.
        if(configuration==null||configuration.uri==null)continue;
        // With 5 items where item 1 has no URI and the current index is 3, the saved index becomes
        // 2.
        if(i<current)currentIndex++;else if(i==current)currentSaved=true;
        JSONObject saved=new JSONObject();
        saved.put("id",item.mediaId);
        saved.put("uri",configuration.uri.toString());
        saved.put("title",stringValue(item.mediaMetadata.title));
        saved.put("artist",stringValue(item.mediaMetadata.artist));
        if(item.mediaMetadata.artworkUri!=null)saved.put("artworkUri",item.mediaMetadata.artworkUri.toString());
        items.put(saved);
      }
      // When nothing can be saved, the old snapshot is removed so a stale queue is not restored
      // later.
      if(items.length()==0){preferences().edit().remove(PLAYBACK_SNAPSHOT).apply();return;}
      snapshot.put("items",items);
      snapshot.put("currentIndex",currentIndex);
      // The position belongs to the current item; if that one was left out, the item restored in its place starts from 0.
      snapshot.put("positionMs",currentSaved?Math.max(0L,player.getCurrentPosition()):0L);
      snapshot.put("shuffle",player.getShuffleModeEnabled());
      snapshot.put("repeatMode",player.getRepeatMode());
      // An ended queue is saved as not playing, so hasPersistedPlayIntent does not report it as
      // playing.
      snapshot.put("playWhenReady",player.getPlayWhenReady()&&player.getPlaybackState()!=Player.STATE_ENDED);
      snapshot.put("savedAt",System.currentTimeMillis());
      preferences().edit().putString(PLAYBACK_SNAPSHOT,snapshot.toString()).apply();
    }catch(Exception ignored){}
  }

  private void restorePlaybackState(){
    String savedSnapshot=preferences().getString(PLAYBACK_SNAPSHOT,"");
    // No saved snapshot means nothing to restore; the flag is never set in that case.
    if(savedSnapshot==null||savedSnapshot.isEmpty())return;
    restoringSnapshot=true;
    try{
      JSONObject snapshot=new JSONObject(savedSnapshot);JSONArray items=snapshot.optJSONArray("items");
      // An early return still runs the finally block, which clears the flag.
      if(items==null||items.length()==0)return;
      List<MediaItem> restored=new ArrayList<>();
      // The saved index is moved past the items dropped before it.
      int savedIndex=snapshot.optInt("currentIndex",0),restoredIndex=0;boolean currentRestored=false;
      for(int i=0;i<items.length();i++){
        JSONObject item=items.optJSONObject(i);if(item==null)continue;
        Uri uri=Uri.parse(item.optString("uri",""));
        // Only https URIs that have a host, or URIs that OfflineLibraryPlugin.trustedLocal
        // accepts, are restored; all others are dropped.
        if(!("https".equalsIgnoreCase(uri.getScheme())&&uri.getHost()!=null)&&!OfflineLibraryPlugin.trustedLocal(this,uri))continue;
        MediaMetadata.Builder metadata=new MediaMetadata.Builder().setTitle(item.optString("title","Unknown track")).setArtist(item.optString("artist","JWV Music"));
        Uri artwork=Uri.parse(item.optString("artworkUri",""));
        // Artwork is kept only when it is an https URI with a host.
        if("https".equalsIgnoreCase(artwork.getScheme())&&artwork.getHost()!=null)metadata.setArtworkUri(artwork);
        if(i<savedIndex)restoredIndex++;else if(i==savedIndex)currentRestored=true;
        // A missing id falls back to the item's position in the saved list.
        restored.add(new MediaItem.Builder().setMediaId(item.optString("id",String.valueOf(i))).setUri(uri).setMediaMetadata(metadata.build()).build());
      }
      if(restored.isEmpty())return;
      // Clamps into the restored list: a saved index 7 with 3 restored items before it becomes 2.
      int currentIndex=Math.max(0,Math.min(restoredIndex,restored.size()-1));
      // The saved position applies only if the saved current item itself was restored.
      long positionMs=currentRestored?Math.max(0L,snapshot.optLong("positionMs",0L)):0L;
      player.setMediaItems(restored,currentIndex,positionMs);
      player.setRepeatMode(safeRepeatMode(snapshot.optInt("repeatMode",Player.REPEAT_MODE_OFF)));
      player.setShuffleModeEnabled(snapshot.optBoolean("shuffle",false));
      // Called directly because the listener is suppressed during the restore and would not apply
      // the identity order.
      enforceMaterializedQueueOrder();
      // The restored queue always starts paused; the saved play intent stays readable through
      // hasPersistedPlayIntent.
      player.setPlayWhenReady(false);
    }catch(Exception error){preferences().edit().remove(PLAYBACK_SNAPSHOT).apply();}
    finally{
      // Player events from the restore are delivered later on the main looper; keep ignoring them until then.
      if(playbackCheckpointHandler==null)restoringSnapshot=false;
      else playbackCheckpointHandler.post(()->restoringSnapshot=false);
    }
  }

  /**
   * Reads the stored snapshot without needing a running service and returns false when it is
   * missing, malformed or not set to play.
   */
  static boolean hasPersistedPlayIntent(Context context){
    try{
      SharedPreferences preferences=context.getSharedPreferences(PLAYBACK_PREFERENCES,Context.MODE_PRIVATE);
      String snapshot=preferences.getString(PLAYBACK_SNAPSHOT,"");
      return snapshot!=null&&!snapshot.isEmpty()&&new JSONObject(snapshot).optBoolean("playWhenReady",false);
    }catch(Exception ignored){return false;}
  }

  private String stringValue(CharSequence value){return value==null?"":value.toString();}
  private SharedPreferences preferences(){return getSharedPreferences(PLAYBACK_PREFERENCES,Context.MODE_PRIVATE);}
  /**
   * Any stored value other than REPEAT_MODE_ONE or REPEAT_MODE_ALL restores as REPEAT_MODE_OFF.
   */
  private int safeRepeatMode(int mode){return mode==Player.REPEAT_MODE_ONE||mode==Player.REPEAT_MODE_ALL?mode:Player.REPEAT_MODE_OFF;}

  @Override
  public void onDestroy(){
    // The jam is closed and the queue saved while the player still exists, because
    // persistPlaybackState returns early once player is null.
    if(jam!=null)jam.close();
    instance=null;persistPlaybackState();if(playbackCheckpointHandler!=null){playbackCheckpointHandler.removeCallbacks(playbackCheckpoint);playbackCheckpointHandler=null;}if(mediaSession!=null){mediaSession.release();mediaSession=null;}
    // The listener is removed before release so the player's final events do not trigger further
    // saves.
    if(player!=null){player.removeListener(playbackStateListener);player.release();player=null;}super.onDestroy();
  }
}
