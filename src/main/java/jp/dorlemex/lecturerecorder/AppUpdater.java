/*
 * Checks a remote JSON manifest for a newer versionCode on a background thread and, if there is
 * one, streams the APK named by apkUrl into a PackageInstaller session. check uses a static flag
 * so a check starts only once until the flag is cleared. run fetches the manifest through get and
 * open, compares versions, and then either shows the unknown-sources permission dialog on the UI
 * thread or calls install. install commits with a PendingIntent from statusReceiver, whose
 * receiver opens the system confirmation screen or reports failures.
 */
package jp.dorlemex.lecturerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * アップデート取り付け :
 *   ・<slug>.json のバージョンを確認し、新しければ apkUrl の APK を取得して PackageInstaller で取り付ける。
 *   ・提供元の許可がまだ無ければ「この提供元のアプリを許可」の設定画面へ案内する。
 */
public final class AppUpdater {

  private static final String TAG = "AppUpdater";
  private static final String MANIFEST_URL =
      "https://files.updates.example/apps/%s.json";

  /**
   * Set by check and cleared only in askInstallPermission; while it is true, later check calls
   * return at once.
   */
  private static boolean started;

  private AppUpdater() {}

  /** 更新を確認する。プロセス中は 1 回だけ動く */
  public static void check(Activity activity, String slug) {
    if (started) return;
    started = true;
    Context app = activity.getApplicationContext();
    new Thread(() -> {
      try {
        run(activity, app, slug);
      } catch (Exception e) {
        Log.w(TAG, "update check failed", e);   // 失敗してもログに残すだけ
      }
    }, TAG).start();
  }

  // ---- 通信（BG スレッド） ------------------------------------------------

  private static void run(Activity activity, Context ctx, String slug) throws Exception {
    // The slug fills the %s in MANIFEST_URL and the body is decoded as UTF-8; a missing
    // versionCode makes getLong throw, and check logs it.
    JSONObject manifest = new JSONObject(
        new String(get(String.format(MANIFEST_URL, slug)), "UTF-8"));
    long latest = manifest.getLong("versionCode");
    long current = installedVersionCode(ctx);
    // Equal codes count as current: with 12 installed, a manifest code of 12 stops here and 13
    // continues.
    if (latest <= current) return;                       // 最新版

    // Without versionName the number itself is shown, for example "13".
    String versionName = manifest.optString("versionName", String.valueOf(latest));
    Log.i(TAG, "update available: " + current + " -> " + latest);

    if (!ctx.getPackageManager().canRequestPackageInstalls()) {
      // この提供元の「このアプリを許可」が未オン → 設定画面へ案内
      activity.runOnUiThread(() -> askInstallPermission(activity, versionName));
      return;
    }
    toast(activity, "新しい版 " + versionName + " をダウンロード中…");
    // getString throws if apkUrl is absent, even though the download toast has already been
    // posted.
    install(ctx, manifest.getString("apkUrl"));
  }

  private static long installedVersionCode(Context ctx) throws Exception {
    return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
  }

  // ---- 許可案内（UI スレッド） --------------------------------------------

  private static void askInstallPermission(Activity activity, String versionName) {
    // No dialog can attach to a finishing activity, so the flag is cleared to let a later check
    // retry.
    if (activity.isFinishing() || activity.isDestroyed()) { started = false; return; }
    new AlertDialog.Builder(activity)
        .setTitle("新しい版 " + versionName + " があります")
        .setMessage("自動で更新するには、次の画面で「この提供元のアプリを許可」をオンにして戻ってください。"
            + "（最初の 1 回だけ）")
        .setPositiveButton("設定を開く", (d, w) -> {
          // Choosing "あとで" leaves started true, so no further check runs in this process.
          started = false;                     // 戻ってきたら再チェック
          activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())));
        })
        .setNegativeButton("あとで", null)
        .show();
  }

  // ---- 取り付け（BG スレッド） --------------------------------------------

  private static void install(Context ctx, String apkUrl) throws Exception {
    PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Binds the session to this app's own package, so the downloaded APK must be an update of it.
    params.setAppPackageName(ctx.getPackageName());
    int id = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(id)) {
      HttpURLConnection conn = open(apkUrl);
      try (InputStream in = conn.getInputStream();
           OutputStream out = session.openWrite("update.apk", 0, -1)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        session.fsync(out);
      } finally {
        conn.disconnect();
      }
      // commit returns immediately; the outcome arrives later as a broadcast to the receiver.
      session.commit(statusReceiver(ctx).getIntentSender());
    } catch (Exception e) {
      // A failed download or commit abandons the session so its partial data is dropped, then
      // rethrows to check's logger.
      installer.abandonSession(id);
      throw e;
    }
  }

  private static BroadcastReceiver receiver;       // プロセス存続中は 1 つで足りる

  private static PendingIntent statusReceiver(Context ctx) {
    // The package-prefixed action together with setPackage below limits delivery to this app.
    final String action = ctx.getPackageName() + ".APP_UPDATE_STATUS";
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
          int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
              PackageInstaller.STATUS_FAILURE);
          if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 取り付け確認画面を表示する
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
              // c is a receiver context, not an Activity, so starting the confirmation screen
              // needs a new task.
              confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              c.startActivity(confirm);
            }
          } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w(TAG, "install failed: " + status + " " + msg);
            // Aborted means the user cancelled the confirmation, so only the log entry is kept.
            if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
              Toast.makeText(c, "更新をインストールできませんでした", Toast.LENGTH_LONG).show();
            }
          }
          // 成功時は何もしない
        }
      };
      // From API 33 the receiver is registered as not exported, so other apps cannot send it this
      // action.
      if (Build.VERSION.SDK_INT >= 33) {
        ctx.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
      } else {
        ctx.registerReceiver(receiver, new IntentFilter(action));
      }
    }
    Intent intent = new Intent(action).setPackage(ctx.getPackageName());
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    return PendingIntent.getBroadcast(ctx, 0, intent, flags);
  }

  // ---- 共通 HTTP ----------------------------------------------------------

  private static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(10_000);
    conn.setReadTimeout(30_000);
    conn.setRequestProperty("Cache-Control", "no-cache");
    // Any code other than 200 throws, so callers never read an error body.
    if (conn.getResponseCode() != 200) {
      conn.disconnect();
      throw new IllegalStateException("HTTP " + conn.getResponseCode() + " " + url);
    }
    return conn;
  }

  /**
   * Holds the whole response in memory; run uses it only for the small manifest.
   */
  private static byte[] get(String url) throws Exception {
    HttpURLConnection conn = open(url);
    try (InputStream in = conn.getInputStream();
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    } finally {
      conn.disconnect();
    }
  }

  private static void toast(Activity activity, String msg) {
    // Toasts must be shown on the UI thread, so the call is posted there from the background
    // thread.
    activity.runOnUiThread(() ->
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
  }
}
