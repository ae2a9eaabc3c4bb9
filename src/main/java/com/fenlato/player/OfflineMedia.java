/*
 * Maps downloaded audio between files in the app's offline-v1 directory and URLs under a fixed
 * https prefix that a WebView can request, and serves those requests with byte-range support.
 * verified is the shared gate for every path. webUri turns a local .audio file into a prefixed
 * URL. nativeUri turns such a URL back into the checked file for native playback. response streams
 * the checked file to a WebView request, reading the content type from the download's JSON record
 * that sits beside the audio file.
 */
package com.fenlato.player;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OfflineMedia {
  /**
   * After this prefix a URL carries exactly one URL-encoded download id, which webUri builds and
   * nativeUri and response decode.
   */
  static final String PREFIX="https://app.offline-media.example/__jwv_offline/media/";
  static File verified(Context c,String id)throws Exception{
    // The id may only be 1 to 100 letters, digits, underscores or hyphens, so it holds no slash or
    // dot and names a single file inside offline-v1.
    if(!id.matches("[a-zA-Z0-9_-]{1,100}"))throw new IOException("Invalid download");
    File dir=new File(c.getFilesDir(),"offline-v1"),meta=new File(dir,id+".json"),audio=new File(dir,id+".audio");
    if(!OfflineLibraryPlugin.trustedLocal(c, Uri.fromFile(audio)))throw new IOException("Download missing");
    if(meta.length()>2_000_000)throw new IOException("Invalid record");
    ByteArrayOutputStream buf=new ByteArrayOutputStream();
    try(InputStream in=new FileInputStream(meta)){byte[] b=new byte[8192];for(int r;(r=in.read(b))!=-1;)buf.write(b,0,r);}
    JSONObject o=new JSONObject(buf.toString("UTF-8"));
    // A download counts as complete only when the record's bytes value is positive and equals the
    // audio file's size; a missing field reads as 0 and fails.
    if(o.optLong("bytes")<=0||o.optLong("bytes")!=audio.length())throw new IOException("Incomplete download");
    return audio;
  }
  static Uri nativeUri(Context c,String uri)throws Exception{
    if(uri.startsWith(PREFIX))return Uri.fromFile(verified(c,Uri.decode(uri.substring(PREFIX.length()))));
    return Uri.parse(uri);
  }
  static String webUri(Context c,Uri u){
    if(OfflineLibraryPlugin.trustedLocal(c,u)){
      String n=new File(u.getPath()).getName();
      // Removes the last six characters, the length of ".audio", so abc.audio becomes PREFIX+abc,
      // which nativeUri maps back to the same file.
      return PREFIX+Uri.encode(n.substring(0,n.length()-6));
    }
    return u.toString();
  }
  static WebResourceResponse response(Context c,WebResourceRequest r,String encoded){
    try{
      File a=verified(c,Uri.decode(encoded));
      String type="audio/mpeg";
      try(InputStream in=new FileInputStream(new File(a.getParentFile(),Uri.decode(encoded)+".json"))){
        ByteArrayOutputStream b=new ByteArrayOutputStream();byte[] x=new byte[8192];for(int n;(n=in.read(x))!=-1;)b.write(x,0,n);
        // A missing or non-audio mime falls back to audio/mpeg.
        type=new JSONObject(b.toString("UTF-8")).optString("mime","audio/mpeg");if(!type.startsWith("audio/"))type="audio/mpeg";
      }
      long length=a.length(),start=0,end=length-1;
      // Header names are matched case-insensitively, and if several Range headers appear the last
      // one wins.
      String range=null;for(Map.Entry<String,String>e:r.getRequestHeaders().entrySet())if(e.getKey().equalsIgnoreCase("range"))range=e.getValue();
      int status=200;
      if(range!=null){Matcher m=Pattern.compile("^bytes=(\\d*)-(\\d*)$").matcher(range);if(!m.matches()||m.group(1).isEmpty()&&m.group(2).isEmpty())throw new IOException("Invalid range");
        // With a length of 1000: "bytes=-200" gives start 800 and end 999, "bytes=100-" gives 100
        // to 999, and "bytes=100-5000" caps end at 999.
        if(m.group(1).isEmpty())start=Math.max(0,length-Long.parseLong(m.group(2)));else{start=Long.parseLong(m.group(1));if(!m.group(2).isEmpty())end=Math.min(end,Long.parseLong(m.group(2)));}
        if(start>end||start>=length)return new WebResourceResponse("audio/mpeg",null,416,"Range Not Satisfiable",Collections.singletonMap("Content-Range","bytes */"+length),new ByteArrayInputStream(new byte[0]));
        status=206;
      }
      RandomAccessFile raf=new RandomAccessFile(a,"r");raf.seek(start);
      // For 800 to 999 this is 200 bytes, sent as Content-Length and with Content-Range "bytes
      // 800-999/1000".
      long len=end-start+1;
      // Serves only the requested byte range and closes the file with the stream.
      InputStream body=new InputStream(){long left=len;public int read()throws IOException{if(left<=0)return -1;int v=raf.read();if(v>=0)left--;return v;}public int read(byte[] b,int o,int l)throws IOException{if(left<=0)return -1;int n=raf.read(b,o,(int)Math.min(l,left));if(n>0)left-=n;return n;}public void close()throws IOException{raf.close();}};
      Map<String,String> h=new HashMap<>();h.put("Content-Length",String.valueOf(len));h.put("Accept-Ranges","bytes");h.put("Cache-Control","no-store");
      if(status==206)h.put("Content-Range","bytes "+start+"-"+end+"/"+length);
      return new WebResourceResponse(type,null,status,status==206?"Partial Content":"OK",h,body);
    }catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
  }
}
