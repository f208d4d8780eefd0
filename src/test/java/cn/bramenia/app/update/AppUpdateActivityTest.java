/*
 * Tests AppUpdateActivity under Robolectric: release() builds a valid release, open() passes it to
 * the screen as the "release" extra, and the screen's status text, progress bar and buttons are
 * read by their child position in its root layout. Downloads go to a local HTTPS UpdateServer
 * rooted at a fresh temp folder. serve() copies the test APK into that folder, and server.requests
 * records each host and path fetched, so tests can check which address was used or that nothing
 * was fetched. setUp gives the installed app and the downloaded archive the same signer and hashes
 * the APK so the release's sha256 matches, and each test changes one field to reach one failure.
 * Downloads finish off the main thread, so await() keeps idling the main looper until the expected
 * status appears.
 */
package cn.bramenia.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
  private static final String PACKAGE = "cn.bramenia.app";
  /**
   * PATH is requested from the main host and CDN_PATH from the CDN host; both are served from the
   * same folder by serve().
   */
  private static final String PATH = "app-releases/android/test/2.0/release.apk";
  private static final String CDN_PATH = "android/test/2.0/release.apk";
  /**
   * The installed app's signer; archiveSignedBy with any other value makes the archive's signer
   * disagree with the app's.
   */
  private static final String SIGNER = "0a0b0c0d";

  private final Context context = RuntimeEnvironment.getApplication();
  private final PackageManager packageManager = context.getPackageManager();
  /**
   * Relative path, so it resolves against the working directory the tests run from.
   */
  private final File apk = new File("src/test/resources/release.apk");
  private Path served;
  private UpdateServer server;
  private String sha256;

  @Before
  public void setUp() throws Exception {
    // A new folder for each test, so a file served in one test is missing in the next and gives a
    // 404 there.
    served = Files.createTempDirectory("served");
    server = new UpdateServer(served);
    // Lower-case hex digest, used both as the release's sha256 and in the cached file's name.
    sha256 = HexFormat.of().formatHex(
      MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
    shadowOf(packageManager).getInternalMutablePackageInfo(PACKAGE).signingInfo =
      signingInfo(SIGNER);
    // Registered before any screen opens, because the screen checks the archive as soon as a file
    // is downloaded or found in the cache.
    archiveSignedBy(SIGNER);
    // Robolectric keeps this grant across tests.
    shadowOf(packageManager).setCanRequestPackageInstalls(false);
  }

  @After
  public void tearDown() {
    server.close();
  }

  @Test
  public void installedVersionDescribesThisApp() throws Exception {
    JSONObject version = new JSONObject(AppUpdateActivity.getInstalledVersion(context));
    assertEquals(PACKAGE, version.getString("packageName"));
    assertEquals(1, version.getLong("versionCode"));
    assertEquals("1.0", version.getString("versionName"));
    assertEquals(35, version.getInt("sdkInt"));
  }

  @Test
  public void launchFromAnotherThreadOpensTheScreen() throws Exception {
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    String text = release().put("channel", "beta").toString();
    // launch runs on a worker thread; join and then idle so that anything it handed to the main
    // thread has run before the started intent is read.
    Thread thread = new Thread(() -> AppUpdateActivity.launch(caller, text));
    thread.start();
    thread.join();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(caller).getNextStartedActivity();
    assertEquals(AppUpdateActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(text, started.getStringExtra("release"));
    AppUpdateActivity screen =
      Robolectric.buildActivity(AppUpdateActivity.class, started).setup().get();
    // The channel is beta, not test, so the opened screen stops at the mismatch message; the test
    // only checks that launch passed the text through unchanged.
    assertEquals("更新渠道或应用信息不匹配", status(screen).getText().toString());
  }

  @Test
  public void invalidReleasesShowTheirMessageAndDownloadNothing() throws Exception {
    // Each row holds JSON fields, with single quotes that org.json accepts, merged over a valid
    // release, and the message expected for them. The null row opens the screen with no extra and
    // only requires some message other than empty or the preparing text.
    String[][] cases = {
      {"{'channel':'beta'}", "更新渠道或应用信息不匹配"},
      {"{'url':'https://www.updates.example/other/2.0/release.apk'}", "安装包信息无效"},
      {"{'versionName':'2.0/x',"
        + "'url':'https://www.updates.example/app-releases/android/test/2.0/x/release.apk'}",
        "安装包信息无效"},
      {"{'cdnUrl':'https://www.updates.example/android/test/2.0/release.apk'}", "安装包加速地址无效"},
      {"{'size':1023}", "安装包大小无效"},
      {"{'minSdk':25}", "新版本与当前安卓系统不兼容"},
      {"{'versionCode':1}", "当前已是该版本或更新版本"},
      {null, null},
    };
    for (String[] invalid : cases) {
      JSONObject release = null;
      if (invalid[0] != null) {
        release = release();
        JSONObject changes = new JSONObject(invalid[0]);
        // keys() returns an Iterator, and the method reference is cast to Iterable so it can drive
        // the for loop; each change overwrites the valid field. For example, versionCode 1 is not
        // newer than the installed 1, and minSdk 25 is not accepted either.
        for (String key : (Iterable<String>) changes::keys) release.put(key, changes.get(key));
      }
      AppUpdateActivity screen = open(release);
      String message = status(screen).getText().toString();
      if (invalid[1] != null) {
        assertEquals(invalid[1], message);
      } else {
        assertFalse(message.isEmpty() || message.equals("准备下载…"));
      }
      // No invalid release may show the retry or action button.
      assertEquals(View.GONE, action(screen).getVisibility());
    }
    // Refused releases must neither create the cache folder nor reach the server.
    assertFalse(new File(context.getCacheDir(), "app-updates").exists());
    assertEquals(List.of(), server.requests);
  }

  @Test
  public void verifiedDownloadAsksForPermissionThenOpensTheInstaller() throws Exception {
    serve(PATH);
    AppUpdateActivity screen = open(release());
    await(screen, "安装包校验通过，准备安装 2.0");
    assertEquals(List.of("www.updates.example/" + PATH), server.requests);
    // The progress bar is the root's third child and ends at 100.
    assertEquals(100, ((ProgressBar) root(screen).getChildAt(2)).getProgress());

    // setUp denied install permission, so the screen asks through a dialog before opening
    // settings.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("允许安装更新", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals(801, settings.requestCode);

    // Granting first and then delivering the settings result lets the screen check again and go on
    // to the installer.
    shadowOf(packageManager).setCanRequestPackageInstalls(true);
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    IntentForResult installer = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(802, installer.requestCode);
    assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
    assertEquals("application/vnd.android.package-archive", installer.intent.getType());
    // The installer gets a content URI with a read grant instead of a file path.
    assertTrue(installer.intent.getData().toString()
      .startsWith("content://cn.bramenia.app.appupdate.files/"));
    assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // A cancelled install leaves the screen open with a hint rather than closing it.
    shadowOf(screen).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
    assertTrue(status(screen).getText().toString().startsWith("如果尚未完成更新"));
  }

  @Test
  public void failedDownloadsOfferARetryAndTheCdnIsUsedWhenNamed() throws Exception {
    // Nothing is served yet, so the download gets a 404 and the screen offers a retry.
    AppUpdateActivity screen = open(release());
    await(screen, "更新未完成：安装包暂时无法下载，请稍后重试");
    assertEquals(View.VISIBLE, action(screen).getVisibility());
    assertEquals("重试下载", action(screen).getText().toString());
    serve(PATH);
    action(screen).performClick();
    await(screen, "安装包校验通过，准备安装 2.0");

    // Removing the verified cache forces the next screen to download again.
    cachedApk().delete();
    // A size one byte larger than the file that is now served triggers the size check after the
    // download.
    await(open(release().put("size", apk.length() + 1)), "更新未完成：安装包大小与发布信息不一致");
    serve(CDN_PATH);
    // Cleared so that the assertion below sees only the request made for the cdnUrl, showing it
    // was used instead of url.
    server.requests.clear();
    await(open(release().put("cdnUrl", "https://download.updates.example/" + CDN_PATH)),
      "安装包校验通过，准备安装 2.0");
    assertEquals(List.of("download.updates.example/" + CDN_PATH), server.requests);
  }

  @Test
  public void packagesThatDoNotMatchTheReleaseOrTheAppAreRefused() throws Exception {
    serve(PATH);
    // Serves the same APK under the 2.1 path. The cache name depends only on versionCode and
    // sha256, so the same archive info applies, and only the versionName 2.1 disagrees with it.
    serve("app-releases/android/test/2.1/release.apk");
    // A hash the file cannot match makes the download fail its check.
    await(open(release().put("sha256", "0".repeat(64))),
      "更新未完成：安装包校验失败，请重新下载");
    await(open(release().put("versionName", "2.1")
        .put("url", "https://www.updates.example/app-releases/android/test/2.1/release.apk")),
      "更新未完成：安装包的应用或版本不匹配");
    // 27 still passes the check against the device's SDK, but it differs from the minSdk in the
    // archive info.
    await(open(release().put("minSdk", 27)), "更新未完成：安装包系统要求不匹配");
    archiveSignedBy("0e0f");
    await(open(release()), "更新未完成：安装包签名不匹配，已停止安装");
    // A refused package is not kept in the cache.
    assertFalse(cachedApk().exists());
  }

  @Test
  public void aCachedPackageIsReusedOnlyWhileItVerifies() throws Exception {
    // A file placed where the screen caches downloads is verified and reused with no request.
    cachedApk().getParentFile().mkdirs();
    Files.copy(apk.toPath(), cachedApk().toPath());
    await(open(release()), "安装包校验通过，准备安装 2.0");
    assertEquals(List.of(), server.requests);

    // A cache that fails verification is downloaded again and replaced by the full file.
    Files.writeString(cachedApk().toPath(), "stale");
    serve(PATH);
    await(open(release()), "安装包校验通过，准备安装 2.0");
    assertEquals(List.of("www.updates.example/" + PATH), server.requests);
    assertEquals(apk.length(), cachedApk().length());
  }

  @Test
  public void backCancelsARunningDownloadAndLeavesWhenIdle() throws Exception {
    // Frees port 443 for the silent socket below.
    server.close();
    AppUpdateActivity screen;
    // Accepts connections but never answers, so the download stays running.
    try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
      screen = open(release());
      // While a download runs, back asks for confirmation, and accepting closes the screen.
      backButton(screen).performClick();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("取消更新？", shadowOf(dialog).getTitle().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(screen.isFinishing());
    }
    // Waits up to 20 s for the AppApkUpdate thread to end, which shows that cancelling stops the
    // download.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
        && Thread.getAllStackTraces().keySet().stream()
          .anyMatch(thread -> thread.getName().equals("AppApkUpdate")); ) {
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // The status has not changed, so the cancelled download posted no failure message.
    assertEquals("正在下载，请保持网络连接…", status(screen).getText().toString());

    // A release with the wrong channel leaves no download running, so back closes the screen at
    // once with no dialog.
    AppUpdateActivity idle = open(release().put("channel", "beta"));
    backButton(idle).performClick();
    assertTrue(idle.isFinishing());
  }

  private JSONObject release() throws Exception {
    // A release that passes every check: versionCode 2 is newer than the installed 1, minSdk 26 is
    // below the device's SDK, and size and sha256 come from the served APK.
    return new JSONObject()
      .put("schemaVersion", 1)
      .put("published", true)
      .put("channel", "test")
      .put("platform", "android")
      .put("packageName", PACKAGE)
      .put("versionCode", 2)
      .put("versionName", "2.0")
      .put("url", "https://www.updates.example/" + PATH)
      .put("sha256", sha256)
      .put("size", apk.length())
      .put("minSdk", 26);
  }

  /** Opens the screen as the host does; a null release leaves the extra out. */
  private AppUpdateActivity open(JSONObject release) {
    Intent intent = new Intent(context, AppUpdateActivity.class);
    if (release != null) intent.putExtra("release", release.toString());
    return Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
  }

  private void serve(String path) throws Exception {
    Path file = served.resolve(path);
    Files.createDirectories(file.getParent());
    // Files.copy throws if the target exists, so each path can be served only once per test.
    Files.copy(apk.toPath(), file);
  }

  private File cachedApk() {
    // Must follow the screen's own naming, versionCode, a dash and the hash, or the cache tests
    // and archiveSignedBy would look at the wrong file.
    return new File(context.getCacheDir(), "app-updates/2-" + sha256 + ".apk");
  }

  /**
   * The host's answer for the downloaded and the cached file: the real parse of the APK, which
   * Robolectric cannot read signers from, plus the given signer.
   */
  private void archiveSignedBy(String signer) {
    PackageInfo info = packageManager.getPackageArchiveInfo(apk.getPath(), 0);
    info.signingInfo = signingInfo(signer);
    shadowOf(packageManager).setPackageArchiveInfo(cachedApk().getPath(), info);
    // The .part name gets the same answer so that the check gives the same result whichever of the
    // two names it reads.
    shadowOf(packageManager).setPackageArchiveInfo(cachedApk().getPath() + ".part", info);
  }

  private static SigningInfo signingInfo(String signer) {
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
      new Signature[] {new Signature(signer)});
    return info;
  }

  private static void await(AppUpdateActivity screen, String text) throws Exception {
    // Polls every 20 ms for up to 20 s and fails with the last status shown.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (status(screen).getText().toString().equals(text)) return;
      Thread.sleep(20);
    }
    fail("expected \"" + text + "\", shown \"" + status(screen).getText() + "\"");
  }

  private static ViewGroup root(Activity screen) {
    // The first child of the content frame holds the screen's views in a fixed order: status at 1,
    // progress at 2, action at 3, back at 4. Reordering the layout breaks these helpers.
    return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static TextView status(Activity screen) {
    return (TextView) root(screen).getChildAt(1);
  }

  private static Button action(Activity screen) {
    return (Button) root(screen).getChildAt(3);
  }

  private static Button backButton(Activity screen) {
    return (Button) root(screen).getChildAt(4);
  }
}
