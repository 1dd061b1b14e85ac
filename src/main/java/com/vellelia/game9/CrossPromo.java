/*
 * Keeps a shared static list of cross-promotion entries. Each entry has a type, a destination URL
 * and two images, and the code loads a texture for each image. `add` stores a promo and starts
 * loading both of its images, while `findFirstOfType`, `pickRandomOfType` and `removeOfType` scan
 * the same list by type. An image comes from a cached file when external or local storage holds a
 * non-empty copy. Otherwise it is downloaded, turned into a texture on the render thread through
 * `postRunnable`, shared with other promos that use the same URL, and written to the cache for
 * later runs. `pendingUrls`, guarded by `lock`, records URLs whose download is in progress so a
 * second request for the same URL is skipped.
 */
package com.vellelia.game9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CrossPromo {

  /**
   * Holds one promo; `type` is the value the finder methods match against.
   */
  static class Promo {
    int type = 0;
    String destUrl = null;
    PromoImage interstitialImage = null;
    PromoImage bannerImage = null;
    
    Promo(int type,
          String destUrl,
          String interstitialUrl,
          String bannerUrl) {
      this.type = type;
      this.destUrl = destUrl;
      this.interstitialImage = new PromoImage(interstitialUrl);
      this.bannerImage = new PromoImage(bannerUrl);
    }
    
    String getTrackedUrl() {
      // The suffix starts with '&', so `destUrl` is expected to already contain a '?' query; the
      // percent-encoded value reads `utm_source=game9&utm_medium=crosspromo` once decoded.
      return this.destUrl + "&referrer=utm_source%3Dgame9%26utm_medium%3Dcrosspromo";
    }
  }
  
  /**
   * `texture` stays null until a posted runnable fills it, and a texture may be shared by several
   * promos whose images have the same URL.
   */
  static class PromoImage {
    String url = null;
    Texture texture = null;
    PromoImage(String url) {
      this.url = url;
    }
  }
 
  /**
   * The list is read and changed by `add` (synchronized on the class), by the finder methods, and
   * by the render-thread callback that copies downloaded textures.
   */
  private static volatile ArrayList<Promo> promos = new ArrayList<Promo>();
  /**
   * URLs with a download in flight; every access goes through `lock`.
   */
  private static volatile ArrayList<String> pendingUrls = new ArrayList<String>();
  private static final Object lock = new Object();
  
  /**
   * Image loading is asynchronous, so both textures of the new promo are still null when this
   * returns.
   */
  static public synchronized void add(int type,
                                     String destUrl,
                                     String interstitialUrl,
                                     String bannerUrl) {
    Game9.log("CrossPromo.add: type=+" + type + ", dest_url=" + destUrl + ", int_url=" + interstitialUrl + ", ban_url=" + bannerUrl);
    
    Promo promo = new Promo(type, destUrl, interstitialUrl, bannerUrl);
    CrossPromo.promos.add(promo);
    CrossPromo.loadImage(promo.interstitialImage);
    CrossPromo.loadImage(promo.bannerImage);
  }  
  
  /**
   * Scans in insertion order and returns the earliest match, or null if no promo has this type.
   */
  static public Promo findFirstOfType(int type) {
    
    for (int i = 0; i < CrossPromo.promos.size(); i++) {
      Promo promo = CrossPromo.promos.get(i); 
      if (promo.type == type) {
        return promo;
      }
    }
    return null;
  }
  
  static public Promo pickRandomOfType(int type) {

    ArrayList<Promo> found = new ArrayList<Promo>();
    
    for (int i = 0; i < CrossPromo.promos.size(); i++) {
      Promo promo = CrossPromo.promos.get(i); 
      if (promo.type == type) {
        found.add(promo);
      }
    }
    
    // Each match is equally likely; with three matches, `nextInt(3)` yields an index from 0 to 2,
    // and an empty result gives null.
    return found.size() > 0 ? found.get(GameUtils.random.nextInt(found.size())) : null;
  }
  
  /**
   * Removes every promo matching both type and destination, not just the first; a stored promo's
   * `destUrl` must be non-null for the `equals` call.
   */
  static public void removeOfType(int type, String destUrl) {
    for (int i = 0; i < CrossPromo.promos.size(); i++) {
      Promo promo = CrossPromo.promos.get(i);
      if (promo.type == type && promo.destUrl.equals(destUrl)) {
        CrossPromo.promos.remove(i);
        
        // make sure we don't skip over the element we shifted left
        --i;
      }
    }
  }
  
  static private void loadImage(final PromoImage image) {
    
    Game9.log("CrossPromo.loadImg: url=" + image.url);
    
    // An empty URL starts no load, so that image's texture stays null.
    if (image.url.isEmpty() == false) {
      
      final String tokens[] = image.url.split("[/]+");
      // The cache name joins the last two URL path segments, so ".../promo/banner.png" is stored
      // as "com.vellelia/img/promo-banner.png". Splitting on runs of slashes keeps "//" from
      // producing empty tokens. The URL must split into at least two tokens.
      final String path = "com.vellelia/img/" + tokens[tokens.length - 2] + "-" + tokens[tokens.length - 1];
      
      FileHandle file = Gdx.files.external(path);
      // Falls back to app-local storage when there is no storage permission, or the external copy
      // is absent or empty.
      if (Game9.hasStoragePermission == false ||
          file == null ||
          file.exists() == false ||
          file.length() == 0) {
        Game9.log("CrossPromo.loadImg: Gdx.files.external(path) file="+file+", file.exists()="+file.exists()+", file.length()="+file.length());
        
        file = Gdx.files.local(path);
        Game9.log("CrossPromo.loadImg: Gdx.files.local(path) file="+file+", file.exists()="+file.exists()+", file.length()="+file.length());
      }

      // A non-empty cached file is used directly and no network request is made.
      if (file.exists() && file.length() > 0) {
        
        final FileHandle localFile = file;
        // Textures must be created on the render thread, which owns the GL context, so the work is
        // posted there. Each image on this path loads its own texture from its file.
        Gdx.app.postRunnable(new Runnable() {
           @Override
           public void run() {
             try {
             
               Game9.log("CrossPromo.loadImg: Local File["+path+"], size = " + localFile.length());
               image.texture = new Texture(localFile, Pixmap.Format.RGBA8888, false);
               image.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
             }
             catch (Exception excp) {
               Game9.log("CrossPromo.loadImg: postRunnable.run.exception:" + excp);
             }
           }
        });
      }
      else {
        
        // is the image already being downloaded ?
        boolean downloading = false;
        // Check and insert happen under one lock so only one request goes out per URL. For
        // example, if a banner and interstitial share a URL, the second finds it pending and waits
        // for the copy loop below to receive the texture.
        try {
          synchronized(CrossPromo.lock) {
            for (int i = 0; i < CrossPromo.pendingUrls.size(); i++) {
              if (CrossPromo.pendingUrls.get(i).equals(image.url)) {
                // Setting `i` to the size ends the scan after the first match.
                i = CrossPromo.pendingUrls.size();
                downloading = true;
              }
            }
            if (downloading == false) {
              pendingUrls.add(image.url);
            }
          }
        } catch (Exception exception) {
        }
        
        if (downloading == false) {
          Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
          req.setUrl(image.url);
            
          Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() { 
            @Override
            public void handleHttpResponse (Net.HttpResponse httpResponse) {

              // Any status from 200 to 399 counts as success. Other statuses only end the
              // callback, with no texture and no file written.
              if (httpResponse.getStatus().getStatusCode() >= 200 && httpResponse.getStatus().getStatusCode() < 400) {

                // The body is read once and the same array feeds both the texture and the cache
                // file.
                final byte[] bytes = httpResponse.getResult();
                Gdx.app.postRunnable(new Runnable() {
                   @Override
                   public void run() {

                     try {

                       Game9.log("CrossPromo.loadImg: Remote File["+path+"], size = " + bytes.length);
                       // Decodes the encoded image bytes. The pixmap is disposed once the texture
                       // has been uploaded from it.
                       Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                       image.texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
                       pixmap.dispose();
                       image.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

                       // assign the texture to any banners or interstitials using this texture
                       for (int i = 0; i < CrossPromo.promos.size(); i++) {
                         Promo promo = CrossPromo.promos.get(i);
                         // Only null textures are filled, so an image that already has its own
                         // texture keeps it. This reaches images that skipped downloading because
                         // their URL was pending.
                         if (promo.bannerImage.url.equals(image.url) && promo.bannerImage.texture == null) {
                           promo.bannerImage.texture = image.texture;
                         }
                         if (promo.interstitialImage.url.equals(image.url) && promo.interstitialImage.texture == null) {
                           promo.interstitialImage.texture = image.texture;
                         }
                       }
                     }
                     catch (Exception excp) {
                       Game9.log("CrossPromo.loadImg.sendHttpRequest.run - Exception" + excp);
                       excp.printStackTrace();

                     }
                   }
                });

                // Runs on the network thread while the texture job waits on the render thread,
                // saving the bytes so later calls take the cached path.
                InputStream is = new ByteArrayInputStream(bytes);

                try {
                  Game9.log("CrossPromo.loadImg: permission.WRITE_EXTERNAL_STORAGE="+Game9.hasStoragePermission);
                  Game9.log("CrossPromo.loadImg: Gdx.files.isExternalStorageAvailable()="+Gdx.files.isExternalStorageAvailable());
                  
                  FileHandle file = null;
                  // Writes to external storage only when both permission and storage are
                  // available; otherwise it writes to local storage.
                  if (Game9.hasStoragePermission &&
                      Gdx.files.isExternalStorageAvailable()) {
                    file = Gdx.files.external(path);
                    Game9.log("CrossPromo.loadImg: file = Gdx.files.external(path)");
                  }
                  else {
                    file = Gdx.files.local(path);
                    Game9.log("CrossPromo.loadImg: file = Gdx.files.local(path)");
                  }
                  Game9.log("CrossPromo.loadImg: Gdx.files.xxxxx(path) file="+file+", file.exists()="+file.exists()+", file.length()="+file.length());
                  
                  BufferedOutputStream bos = null;
                  
                  try {
                    // `write(false)` overwrites any earlier file. If opening the external stream
                    // throws, the local path is tried instead.
                    bos = new BufferedOutputStream(file.write(false));
                  }
                  catch (Exception e) {
                    
                    file = Gdx.files.local(path);
                    bos = new BufferedOutputStream(file.write(false));
                  }
                  
                  BufferedInputStream bis = new BufferedInputStream(is);
                  
                  int       bytesRead = 0;
                  final int bufLength = 1024 * 16;
                  byte[]    buf       = new byte[bufLength];

                  // Copies in 16 KiB chunks until `read` returns -1 at end of data.
                  while ((bytesRead = bis.read(buf)) > 0) {
                    bos.write(buf, 0, bytesRead);
                  }
                  
                  bos.flush();
                  bos.close();
                  bis.close();
                  Game9.log("CrossPromo.loadImg: bos.flush()");
                  
                  // The handle is resolved again by the same rule purely to log the saved file's
                  // state.
                  if (Game9.hasStoragePermission &&
                      Gdx.files.isExternalStorageAvailable()) {
                    file = Gdx.files.external(path);
                    Game9.log("CrossPromo.loadImg: after save file = Gdx.files.external(path)");
                  }
                  else {
                    file = Gdx.files.local(path);
                    Game9.log("CrossPromo.loadImg: after save file = Gdx.files.local(path)");
                  }
                  Game9.log("CrossPromo.loadImg: after save file="+file+", file.exists()="+file.exists()+", file.length()="+file.length());

                  // Reached only after the file has been written and closed, and clears every
                  // entry for this URL under the same lock used when adding.
                  synchronized(CrossPromo.lock) {
                    try {
                      for (int i = 0; i < CrossPromo.pendingUrls.size(); i++) {
                        if (CrossPromo.pendingUrls.get(i).equals(image.url)) {
                          CrossPromo.pendingUrls.remove(i);
                          --i;
                        }
                      }
                    } catch (Exception excp) { }
                  }
                  
                } catch (Exception e1) {
                  e1.printStackTrace();
                }
                
                finally {
                  try {
                    // Closes the byte-array stream on every path through this block.
                    is.close();
                    }
                  catch (IOException e) { }
                }
              }
            }
            @Override
            public void failed (Throwable t) {
              t.printStackTrace();
              Game9.log("CrossPromo.loadImg: HTTP: failed");
            }
            @Override
            public void cancelled () {
              Game9.log("CrossPromo.loadImg: HTTP: cancelled");
            }
           });
        }
      }
    }
  }
}
