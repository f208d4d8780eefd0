/*
 * Downloads, verifies and hands to the system installer a newer build of the running app,
 * described by a JSON release record passed in the launching intent. onCreate builds the screen
 * and checks the record against the installed package and the device. download then runs a
 * background thread that reuses or fetches the APK, writing to a ".part" file and renaming it only
 * after verify accepts its size, SHA-256 digest, package identity, version, minSdk and signers.
 * The worker touches views only through ui(), and the volatile busy, cancelled and connection
 * fields are shared with back handling and onDestroy so either side can stop a transfer. install
 * runs only once verified is set, and may first send the user to the unknown-sources settings
 * screen.
 */
package cn.bramenia.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class AppUpdateActivity extends Activity {
  /**
   * Base that every accepted "url" must match exactly, followed by the version name and
   * "/release.apk".
   */
  private static final String ROOT =
    "https://www.updates.example/app-releases/android/test/";
  /**
   * Base for the optional "cdnUrl"; when present it must equal this plus the version name and
   * "/release.apk", and download then prefers it over "url".
   */
  private static final String CDN_ROOT =
    "https://download.updates.example/android/test/";
  /**
   * Request code for the unknown-sources settings screen; onActivityResult retries install when it
   * returns with permission granted.
   */
  private static final int ALLOW_INSTALL = 801;

  /**
   * Request code for the system installer; its result only updates the status text.
   */
  private static final int INSTALL = 802;

  private TextView status;
  private ProgressBar progress;
  private Button action;

  /**
   * Parsed in onCreate; validateRelease, download and verify all read from it, so it must be set
   * before any of them run.
   */
  private JSONObject release;

  /**
   * Final cache path named from versionCode and sha256, so a different release never reuses this
   * file; a ".part" sibling holds a download in progress.
   */
  private File apk;
  /**
   * True while a worker thread runs; download returns early when it is set, so a second tap cannot
   * start a parallel download.
   */
  private volatile boolean busy;
  /**
   * Set by the back dialog and onDestroy; the copy and hashing loops poll it to stop early, and
   * ui() drops pending updates once it is true.
   */
  private volatile boolean cancelled;
  /**
   * Published so onDestroy can disconnect it from another thread and unblock a read.
   */
  private volatile HttpURLConnection connection;
  /**
   * Set only after a file passes verify; the action button installs when it is true and downloads
   * again when it is false.
   */
  private boolean verified;

  /**
   * getPackageInfo throws if the own package cannot be found, and that exception reaches the
   * caller.
   */
  public static String getInstalledVersion(Context context) throws Exception {
    PackageInfo packageInfo = context.getPackageManager()
      .getPackageInfo(context.getPackageName(), 0);
    return new JSONObject()
      .put("packageName", packageInfo.packageName)
      .put("versionCode", versionCode(packageInfo))
      .put("versionName", packageInfo.versionName)
      .put("sdkInt", Build.VERSION.SDK_INT)
      .toString();
  }

  /**
   * Posts to the UI thread, so it can be called from any thread; release is the raw JSON text that
   * onCreate parses.
   */
  public static void launch(Activity activity, String release) {
    activity.runOnUiThread(() -> {
      Intent intent = new Intent(activity, AppUpdateActivity.class);
      intent.putExtra("release", release);
      activity.startActivity(intent);
    });
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    buildUi();
    try {
      // A missing extra or invalid JSON throws here and lands in the catch below, which shows the
      // message and hides the action button so no download starts.
      release = new JSONObject(getIntent().getStringExtra("release"));
      validateRelease();
      File dir = new File(getCacheDir(), "app-updates");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new Exception("无法创建下载目录，请检查剩余空间");
      }
      // For example, versionCode 42 gives "42-" followed by the 64-digit digest and ".apk", inside
      // the app-updates cache folder.
      apk = new File(dir, release.getLong("versionCode") + "-"
        + release.getString("sha256") + ".apk");
      download();
    } catch (Exception error) {
      // Exceptions thrown in this class carry user-facing text; a null message falls back to a
      // generic line.
      status.setText(error.getMessage() == null ? "更新信息无效，请返回重试"
        : error.getMessage());
      action.setVisibility(View.GONE);
    }
  }

  /**
   * status, progress and action must exist before onCreate's try block, because its catch writes
   * to them.
   */
  private void buildUi() {
    getWindow().setStatusBarColor(Color.WHITE);
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(36), dp(24), dp(24));
    root.setBackgroundColor(Color.WHITE);

    TextView title = new TextView(this);
    title.setText("应用更新（测试版本）");
    title.setTextSize(23);
    title.setTextColor(Color.rgb(35, 35, 35));
    root.addView(title);

    status = new TextView(this);
    status.setTextSize(16);
    status.setPadding(0, dp(28), 0, dp(22));
    status.setText("准备下载…");
    root.addView(status);

    progress = new ProgressBar(this, null,
      android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));

    action = new Button(this);
    action.setText("重试下载");
    action.setVisibility(View.GONE);
    action.setOnClickListener(view -> {
      if (verified) {
        install();
      } else {
        download();
      }
    });
    root.addView(action, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

    Button back = new Button(this);
    back.setText("返回 App");
    back.setOnClickListener(view -> onBackPressed());
    root.addView(back, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

    TextView note = new TextView(this);
    note.setText("下载完成并校验后，将打开系统安装页面。取消更新可以继续使用当前版本。");
    note.setTextSize(14);
    note.setTextColor(Color.GRAY);
    note.setPadding(0, dp(24), 0, 0);
    root.addView(note);
    setContentView(root);
  }

  /**
   * Converts density-independent units to pixels; for example, 24 at density 2.75 gives
   * round(66.0) = 66.
   */
  private int dp(int value) {
    return Math.round(value * getResources()
      .getDisplayMetrics().density);
  }

  /**
   * From API 28 the long code is read; older releases only have the int field.
   */
  private static long versionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * The identity fields are checked first, so the later checks can rely on the record describing
   * this app on this channel.
   */
  private void validateRelease() throws Exception {
    if (release.getInt("schemaVersion") != 1
      || !release.getBoolean("published")
      || !"test".equals(release.getString("channel"))
      || !"android".equals(release.getString("platform"))
      || !getPackageName().equals(release.getString("packageName"))) {
      throw new Exception("更新渠道或应用信息不匹配");
    }
    String versionName = release.getString("versionName");
    // The name is limited to 1 to 100 letters, digits, dots, underscores or hyphens, so it cannot
    // add path segments to the expected URL.
    if (!versionName.matches("[A-Za-z0-9._-]{1,100}")
      || !release.getString("url").equals(ROOT + versionName
        + "/release.apk")
      || !release.getString("sha256").matches("[a-f0-9]{64}")) {
      throw new Exception("安装包信息无效");
    }
    // get returns the raw value, so a cdnUrl that is not a string never equals the built address
    // and is rejected.
    if (release.has("cdnUrl") && !(CDN_ROOT + versionName
      + "/release.apk").equals(release.get("cdnUrl"))) {
      throw new Exception("安装包加速地址无效");
    }
    // Accepts 1 KiB through 1 GiB inclusive.
    if (release.getLong("size") < 1024
      || release.getLong("size") > 1024L * 1024 * 1024) {
      throw new Exception("安装包大小无效");
    }
    // minSdk must lie between API 26 and this device's level, inclusive.
    if (release.getInt("minSdk") < Build.VERSION_CODES.O
      || release.getInt("minSdk") > Build.VERSION.SDK_INT) {
      throw new Exception("新版本与当前安卓系统不兼容");
    }
    PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), 0);
    // Equal or lower versions are refused, so only upgrades proceed.
    if (release.getLong("versionCode") <= versionCode(current)) {
      throw new Exception("当前已是该版本或更新版本");
    }
  }

  private void download() {
    if (busy) return;
    busy = true;
    verified = false;
    cancelled = false;
    action.setVisibility(View.GONE);
    progress.setProgress(0);
    status.setText("正在下载，请保持网络连接…");
    new Thread(() -> {
      // The final apk name is only ever produced by renaming this file after it verifies.
      File part = new File(apk.getPath() + ".part");
      try {
        // Reuse a previously downloaded package if it still verifies.
        if (apk.isFile()) {
          try {
            verify(apk);
            verified = true;
            ui(() -> {
              progress.setProgress(100);
              status.setText("安装包校验通过，准备安装 " + release.optString("versionName"));
              action.setText("安装更新");
              action.setVisibility(View.VISIBLE);
              install();
            });
            return;
          } catch (Exception invalidApk) {
            // A cancel during hashing is rethrown, so nothing is deleted; any other failure
            // deletes the stale file and falls through to a fresh download.
            if (cancelled) {
              throw invalidApk;
            }
            if (!apk.delete()) {
              throw new Exception("无法清理无效安装包");
            }
          }
        }
        long expectedSize = release.getLong("size");
        // Keep 20 MB of headroom beyond the package itself.
        if (apk.getParentFile().getUsableSpace()
          < expectedSize + (20L << 20)) {
          throw new Exception("手机剩余空间不足，请清理后重试");
        }
        URL url = new URL(release.has("cdnUrl")
          ? release.getString("cdnUrl") : release.getString("url"));
        HttpURLConnection current = (HttpURLConnection) url.openConnection();
        connection = current;
        current.setConnectTimeout(15000);
        current.setReadTimeout(30000);
        // Redirects are not followed, so anything other than a direct 200 from the chosen address
        // fails.
        current.setInstanceFollowRedirects(false);
        // Requests an unencoded body so the byte count can match the declared size.
        current.setRequestProperty("Accept-Encoding", "identity");
        if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new Exception("安装包暂时无法下载，请稍后重试");
        }
        long declaredLength = current.getContentLengthLong();
        // The server may omit the length (-1); only a declared length that differs fails early.
        if (declaredLength >= 0 && declaredLength != expectedSize) {
          throw new Exception("安装包大小与发布信息不一致");
        }
        try (InputStream in = current.getInputStream();
             FileOutputStream out = new FileOutputStream(part)) {
          byte[] data = new byte[65536];
          long downloaded = 0;
          int lastPercent = -1;
          // Each chunk is counted before it is written, so a body longer than size fails without
          // writing the excess.
          for (int read; (read = in.read(data)) != -1;) {
            if (cancelled) throw new Exception("已取消下载");
            downloaded += read;
            if (downloaded > expectedSize) {
              throw new Exception("安装包大小异常");
            }
            out.write(data, 0, read);
            // For example, 30 MB of a 60 MB package gives 50; posts happen only when the whole
            // percent changes.
            int percent = (int) (downloaded * 100 / expectedSize);
            if (percent != lastPercent) {
              long done = downloaded;
              ui(() -> {
                progress.setProgress(percent);
                status.setText(String.format(Locale.CHINA,
                  "下载中 %d%%\n%.1f / %.1f MB", percent,
                  done / 1048576.0, expectedSize / 1048576.0));
              });
              lastPercent = percent;
            }
          }
          // Flushes the contents to storage before hashing and renaming.
          out.getFD().sync();
          // A short body ends the loop normally, so the length is checked again here.
          if (downloaded != expectedSize) {
            throw new Exception("安装包下载不完整，请重试");
          }
        } finally {
          // Clearing connection here keeps onDestroy from disconnecting a finished transfer.
          current.disconnect();
          connection = null;
        }
        ui(() -> status.setText("下载完成，正在校验安装包…"));
        verify(part);
        // Catches a cancel that arrives after hashing has finished but before the rename.
        if (cancelled) throw new Exception("已取消下载");
        if (!part.renameTo(apk)) {
          throw new Exception("无法保存安装包，请重试");
        }
        verified = true;
        ui(() -> {
          progress.setProgress(100);
          status.setText("安装包校验通过，准备安装 "
            + release.optString("versionName"));
          action.setText("安装更新");
          action.setVisibility(View.VISIBLE);
          install();
        });
      } catch (Exception error) {
        // Any failure, including cancellation, discards the partial file, except when the screen is
        // recreated: the new instance is then downloading to the same path.
        if (!isChangingConfigurations()) part.delete();
        // A cancelled run shows nothing, since the screen is closing.
        if (!cancelled) {
          ui(() -> {
            status.setText("更新未完成："
              + (error.getMessage() == null ? "网络异常，请重试"
                : error.getMessage()));
            action.setText("重试下载");
            action.setVisibility(View.VISIBLE);
          });
        }
      } finally {
        // Cleared on every path so another download can start; the connection is closed again in
        // case an exception came before the inner finally.
        busy = false;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        connection = null;
      }
    }, "AppApkUpdate").start();
  }

  /**
   * Checks the size first, then the digest, then the package metadata that PackageManager reads
   * from the archive.
   */
  private void verify(File file) throws Exception {
    if (file.length() != release.getLong("size")) {
      throw new Exception("安装包不完整");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] data = new byte[65536];
      for (int read; (read = in.read(data)) != -1;) {
        // Polling cancelled lets hashing of a large file stop soon after a back press or destroy.
        if (cancelled) throw new Exception("已取消");
        digest.update(data, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      // Two lowercase hex digits per byte, matching the lowercase pattern that validateRelease
      // requires.
      hex.append(String.format(Locale.US, "%02x", b & 0xff));
    }
    if (!release.getString("sha256").equals(hex.toString())) {
      throw new Exception("安装包校验失败，请重新下载");
    }

    // The package must be this app, newer than installed, and signed by the same signers.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
    // A file PackageManager cannot parse yields null, which fails the check below.
    PackageInfo downloaded = getPackageManager()
      .getPackageArchiveInfo(file.getPath(), flags);
    PackageInfo current = getPackageManager()
      .getPackageInfo(getPackageName(), flags);
    if (downloaded == null
      || !getPackageName().equals(downloaded.packageName)
      || versionCode(downloaded) != release.getLong("versionCode")
      || versionCode(downloaded) <= versionCode(current)
      || !release.getString("versionName").equals(
        downloaded.versionName)) {
      throw new Exception("安装包的应用或版本不匹配");
    }
    // The archive's minSdk must equal the record's value and must not exceed this device's level.
    if (downloaded.applicationInfo == null
      || downloaded.applicationInfo.minSdkVersion
        > Build.VERSION.SDK_INT
      || downloaded.applicationInfo.minSdkVersion
        != release.getInt("minSdk")) {
      throw new Exception("安装包系统要求不匹配");
    }
    Set<String> installedSigners = signers(current);
    Set<String> downloadedSigners = signers(downloaded);
    // Set equality ignores order; an empty signer set is rejected even when both sides are empty.
    if (!installedSigners.equals(downloadedSigners)
      || downloadedSigners.isEmpty()) {
      throw new Exception("安装包签名不匹配，已停止安装");
    }
  }

  /**
   * On API 28 and later it reads the content signers from signingInfo, otherwise the legacy
   * signatures array; null in either case yields an empty set.
   */
  private static Set<String> signers(PackageInfo info) {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      signatures = info.signingInfo == null ? null
        : info.signingInfo.getApkContentsSigners();
    } else {
      signatures = info.signatures;
    }
    Set<String> result = new HashSet<>();
    if (signatures != null) {
      for (Signature signature : signatures) {
        result.add(signature.toCharsString());
      }
    }
    return result;
  }

  /**
   * Returns silently unless a verified file exists and the screen is live and not cancelled; it is
   * called from the button, the worker and onActivityResult.
   */
  private void install() {
    if (!verified || apk == null || !apk.isFile()
      || isFinishing() || cancelled) {
      return;
    }
    try {
      // Without permission to install unknown apps, the dialog offers this app's settings page,
      // and the ALLOW_INSTALL result comes back to onActivityResult.
      if (!getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(this)
          .setTitle("允许安装更新")
          .setMessage("请在系统设置中允许示例应用安装应用，然后返回此页面继续。")
          .setNegativeButton("稍后",
            (dialog, which) -> status.setText(
              "尚未允许安装，点击“安装更新”可继续。"))
          .setPositiveButton("去设置", (dialog, which) -> {
            try {
              startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())),
                ALLOW_INSTALL);
            } catch (Exception ignored) {
              status.setText("请在手机设置中允许本应用安装未知应用，再返回重试。");
            }
          })
          .show();
        return;
      }
      // The authority must match a FileProvider declared for this package with this suffix; a
      // mismatch throws, and the catch below shows an error.
      Uri packageUri = FileProvider.getUriForFile(this,
        getPackageName() + ".appupdate.files", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(packageUri,
          "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The ClipData also carries the URI, so the read grant covers it.
      intent.setClipData(ClipData.newRawUri("APK", packageUri));
      intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      status.setText("请在系统安装页面确认更新。未安装时可返回这里重试。");
      startActivityForResult(intent, INSTALL);
    } catch (Exception error) {
      status.setText("无法打开系统安装页面，请稍后重试或联系支持。");
    }
  }

  @Override
  protected void onActivityResult(int request, int result,
                                   Intent data) {
    super.onActivityResult(request, result, data);
    if (request == ALLOW_INSTALL) {
      if (getPackageManager().canRequestPackageInstalls()) {
        install();
      } else {
        status.setText("尚未允许安装更新，当前版本可以继续使用。");
      }
    } else if (request == INSTALL) {
      status.setText("如果尚未完成更新，可点击“安装更新”重试。"
        + "实际版本以系统安装结果为准。");
    }
  }

  /**
   * Dropping the work when the activity is finishing, destroyed or cancelled means a late worker
   * never updates a closed screen.
   */
  private void ui(Runnable work) {
    runOnUiThread(() -> {
      if (!isFinishing() && !isDestroyed() && !cancelled) work.run();
    });
  }

  @Override
  public void onBackPressed() {
    // While a worker runs, leaving asks for confirmation; confirming sets cancelled before
    // finishing, so the worker stops and posts nothing.
    if (busy) {
      new AlertDialog.Builder(this)
        .setTitle("取消更新？")
        .setMessage("返回后可以继续使用当前版本。")
        .setNegativeButton("继续下载", null)
        .setPositiveButton("返回", (dialog, which) -> {
          cancelled = true;
          finish();
        })
        .show();
    } else {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // Setting cancelled stops the worker loops and ui posts; disconnect runs on a separate thread
    // so the UI thread never blocks on it.
    cancelled = true;
    HttpURLConnection current = connection;
    if (current != null) {
      new Thread(current::disconnect, "AppUpdateCancel").start();
    }
    super.onDestroy();
  }
}
