/*
 * Keeps one process-wide holder of the application context, a preferences store, an HTTP client
 * and a TalkApiClient built on it, and a task queue named talk-net. The HTTP client's user agent
 * carries the app version name and the SDK level. initSigningKey lazily attaches an EC secp256r1
 * signing key pair to the TalkApiClient and returns it. That key comes from the Android Keystore when
 * it can, and otherwise from a software key saved in the talk_keys preferences.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.britetro.talk.TalkReceiver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public final class TalkNetwork {

   public final Context context;
   public final PairStore settings;
   public final HttpsTransport httpClient;
   public final TalkApiClient apiClient;
   public final TaskQueue queue;
   public static volatile TalkNetwork instance;
   /** Why the last update check or install failed ("busy" while another install runs). */
   public static volatile String lastError;
   public static volatile boolean installing;

   public TalkNetwork(Context context) {
      // Only the application context is kept, so the long-lived singleton never holds on to an
      // Activity.
      this.context = context.getApplicationContext();
      this.settings = new PairStore(this.context);
      this.httpClient = new HttpsTransport(userAgent(this.context));
      this.apiClient = new TalkApiClient(this.httpClient, new ResetFlowAction((byte)4));
      this.queue = TaskQueue.named("talk-net");
   }

   /**
    * Double-checked locking on the volatile instance builds exactly one object. Only the first
    * caller's context is used, and the contexts of later callers are ignored.
    */
   public static TalkNetwork getInstance(Context context) {
      TalkNetwork current = instance;
      if(current == null) {
         TalkNetwork created;
         synchronized(TalkNetwork.class) {
            created = instance;
            if(created == null) {
               created = new TalkNetwork(context);
               instance = created;
            }
         }

         return created;
      }

      return current;
   }

   public static String userAgent(Context context) {
      // For example, version name 2.0 on SDK 33 gives RobinTalk/2.0 (Android 33), and a failed
      // version lookup puts ? in place of the version.
      return "RobinTalk/" + getVersionName(context) + " (Android " + Build.VERSION.SDK_INT + ")";
   }

   /**
    * From API 28 the long version code is returned; older releases widen the int versionCode. Any
    * failure in the package lookup returns 0.
    */
   public static long getVersionCode(Context context) {
      int versionCode;
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
         }

         versionCode = packageInfo.versionCode;
      } catch (Exception e) {
         return 0L;
      }

      return versionCode;
   }

   public static String getVersionName(Context context) {
      try {
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (Exception e) {
         return "?";
      }
   }

   public final TalkApiClient initSigningKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
      // Once the client holds keys, later calls skip storage and key generation and return the
      // same client.
      if(this.apiClient.signer == null) {
         PairingIdentity keys;
         resolved: {
            // Locking CryptoUtil.class makes concurrent first calls share one resolved key, which
            // is cached process-wide in CryptoUtil.signingKeys.
            synchronized(CryptoUtil.class) {
               if(CryptoUtil.signingKeys != null) {
                  keys = CryptoUtil.signingKeys;
               } else {
                  SharedPreferences prefs = this.context.getApplicationContext().getSharedPreferences("talk_keys", Context.MODE_PRIVATE);
                  String mode = prefs.getString("sig_mode", "");
                  // An unset mode or ks tries the keystore first; only the plain mode reads the
                  // stored software key.
                  if(!"plain".equals(mode)) {
                     try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        // A key is generated only when the alias is missing. Purpose mask 12 is
                        // sign plus verify, with a SHA-256 digest on the P-256 curve.
                        if(!keyStore.containsAlias("robin_talk_sig")) {
                           KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                           generator.initialize(new KeyGenParameterSpec.Builder("robin_talk_sig", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                 .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                 .setDigests("SHA-256").build());
                           generator.generateKeyPair();
                        }

                        PrivateKey key = (PrivateKey)keyStore.getKey("robin_talk_sig", null);
                        byte[] publicKey = keyStore.getCertificate("robin_talk_sig").getPublicKey().getEncoded();
                        // Recording ks makes any later keystore failure rethrow instead of falling
                        // back to a new software key.
                        prefs.edit().putString("sig_mode", "ks").apply();
                        keys = CryptoUtil.signingKeys = new PairingIdentity(key, publicKey);
                        // Leaving the labelled block skips the software-key generation below.
                        break resolved;
                     } catch (Exception e) {
                        // a key that once lived in the keystore must not silently fall back
                        if("ks".equals(mode)) {
                           throw e;
                        }
                     }
                  } else {
                     byte[] privateBytes = Base64Util.decode(prefs.getString("sig_priv", null));
                     byte[] publicBytes = Base64Util.decode(prefs.getString("sig_pub", null));
                     // If either stored value decodes to null, control falls through and a new
                     // software key overwrites the stored one.
                     if(privateBytes != null && publicBytes != null) {
                        // The private key is rebuilt from its PKCS#8 bytes, while the public key
                        // stays as the raw encoded bytes.
                        keys = new PairingIdentity(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateBytes)), publicBytes);
                        CryptoUtil.signingKeys = keys;
                        break resolved;
                     }
                  }

                  // software key kept in the preferences
                  KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                  generator.initialize(new ECGenParameterSpec("secp256r1"));
                  KeyPair pair = generator.generateKeyPair();
                  byte[] publicKey = pair.getPublic().getEncoded();
                  // This point is reached after a keystore failure in a mode other than ks, or
                  // when plain keys are missing. commit writes synchronously, so the new key is
                  // stored before it is returned.
                  prefs.edit().putString("sig_mode", "plain")
                        .putString("sig_priv", Base64Util.encode(pair.getPrivate().getEncoded()))
                        .putString("sig_pub", Base64Util.encode(publicKey)).commit();
                  keys = new PairingIdentity(pair.getPrivate(), publicKey);
                  CryptoUtil.signingKeys = keys;
               }
            }
         }

         // The resolved keys are attached to the client, which is how the check at the top of this
         // method short-circuits on later calls.
         this.apiClient.signer = keys;
      }

      return this.apiClient;
   }

   /** Writes the store's pending (applied) preference edits to disk now. */
   public void commit() {
      ((SharedPreferences) this.settings.holder).edit().commit();
   }

   /** The newest app on the server as (version code, apk url, sha256), or null when it is not newer or the check fails. */
   public static UpdateInfo fetchUpdate(Context context) {
      try {
         Map m = getInstance(context).apiClient.fetchLatestApp();
         long vc = CryptoUtil.getLong(m, "version_code", 0L);
         String url = CryptoUtil.getString(m, "url");
         if(vc <= getVersionCode(context) || url == null || !url.startsWith("https://")) {
            return null;
         }
         return new UpdateInfo(vc, url, CryptoUtil.getString(m, "sha256"));
      } catch (Exception e) {
         lastError = e instanceof NetworkException ? ((NetworkException)e).reason : "check";
         return null;
      }
   }

   /**
    * Downloads the apk of update on its own thread, checks its SHA-256 and hands it to the package
    * installer, whose result comes to TalkReceiver as INSTALL_STATUS. Returns false (with lastError)
    * when it cannot start; done, if given, runs when the thread ends.
    */
   public static boolean installUpdate(final Context context, final UpdateInfo update, boolean background, final Runnable done) {
      synchronized(TalkNetwork.class) {
         if(installing) {
            lastError = "busy";
            return false;
         }
         if(update == null || update.url == null || update.sha256 == null) {
            lastError = "none";
            return false;
         }
         installing = true;
      }
      final Context app = context.getApplicationContext();
      Thread t = new Thread(new Runnable() {
         public void run() {
            try {
               HttpsURLConnection conn = (HttpsURLConnection)new URL(update.url).openConnection();
               conn.setConnectTimeout(15000);
               conn.setReadTimeout(30000);
               conn.setRequestProperty("User-Agent", userAgent(app));
               byte[] apk = HttpsTransport.readLimited(conn.getInputStream(), 200 << 20);
               if(!CryptoUtil.toHex(MessageDigest.getInstance("SHA-256").digest(apk)).equalsIgnoreCase(update.sha256)) {
                  lastError = "hash";
                  return;
               }
               PackageInstaller installer = app.getPackageManager().getPackageInstaller();
               PackageInstaller.Session session = installer.openSession(installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));
               OutputStream out = session.openWrite("app.apk", 0, apk.length);
               out.write(apk);
               session.fsync(out);
               out.close();
               Intent status = new Intent(app, TalkReceiver.class).setAction("app.britetro.talk.INSTALL_STATUS");
               session.commit(PendingIntent.getBroadcast(app, 7, status, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
               session.close();
            } catch (Exception e) {
               lastError = "download";
            } finally {
               installing = false;
               if(done != null) {
                  done.run();
               }
            }
         }
      }, "talk-update");
      t.setDaemon(true);
      t.start();
      return true;
   }

   /** Starts an activity from any context, in a new task. */
   public static void startActivity(Context context, Intent intent) {
      try {
         context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception e) {
         lastError = "start";
      }
   }
}
