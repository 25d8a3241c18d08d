/*
 * Robolectric tests that build MainActivity through its Capacitor bridge, then call the
 * PaceDropNative JavaScript interface the way the page does. They check what the WebView
 * evaluated, which files and MediaStore rows were written, which intents started and how back
 * navigation behaves. Every bridge call goes through pont, which drains the main looper
 * afterwards, so work the bridge posts to the UI thread has already run when the assertions read
 * the shadows.
 */
package com.rennovex.pacedrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Fixed image content for the round-trip tests, compared byte for byte after passing through
   * base64, a cache file and a content URI.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
  /**
   * The payload in the form the page hands to partagerImage and enregistrerImage.
   */
  private static final String PNG_BASE64 = Base64.encodeToString(PNG, Base64.DEFAULT);

  private MainActivity activity;
  private WebView web;

  @Before
  public void demarrer() {
    // The device's WebView package, which Capacitor reads at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.6099.230";
    // Must be registered before buildActivity, because start-up reads the WebView package.
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.getBridge().getWebView();
    // Runs what start-up posted to the main thread, such as the reload that
    // demarreLaPageAvecLePont counts.
    shadowOf(getMainLooper()).idle();
  }

  /** Calls the PaceDropNative object as the page does, then runs what it posted. */
  private Object pont(String nom, Object... arguments) throws Exception {
    Object pont = shadowOf(web).getJavascriptInterface("PaceDropNative");
    // Matches by name only and invokes the first public method with that name, so the number of
    // arguments given must fit that method or invoke throws.
    for (Method methode : pont.getClass().getMethods()) {
      if (methode.getName().equals(nom)) {
        // Lets invoke succeed even when the class of the interface object is not itself public.
        methode.setAccessible(true);
        Object resultat = methode.invoke(pont, arguments);
        // Bridge methods may post their work, such as script evaluation, instead of doing it at
        // once; idling runs it before the caller asserts.
        shadowOf(getMainLooper()).idle();
        return resultat;
      }
    }
    // A renamed or removed bridge method fails the test here instead of being skipped silently.
    throw new NoSuchMethodException(nom);
  }

  private byte[] lire(Uri uri) throws Exception {
    try (InputStream entree = activity.getContentResolver().openInputStream(uri)) {
      return entree.readAllBytes();
    }
  }

  @Test
  public void demarreLaPageAvecLePont() {
    assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
    assertEquals(115, web.getSettings().getTextZoom());
    assertNotNull(shadowOf(web).getJavascriptInterface("PaceDropNative"));
    // Start-up reloads the page exactly once; a second reload would also fail this check.
    assertEquals(1, shadowOf(web).getReloadInvocations());
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, web.getImportantForAutofill());
    View decor = activity.getWindow().getDecorView();
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, decor.getImportantForAutofill());
    WindowInsetsControllerCompat barres = WindowCompat.getInsetsController(activity.getWindow(), decor);
    assertTrue(barres.isAppearanceLightStatusBars());
    assertTrue(barres.isAppearanceLightNavigationBars());
  }

  @Test
  public void enregistreLesIdentifiantsPuisLesRemplit() throws Exception {
    pont("enregistrer", "ana@exemple.fr", "pas\"se");
    assertEquals("window.__pdSoumettre && window.__pdSoumettre();",
        shadowOf(web).getLastEvaluatedJavascript());
    // The stored values come back as JSON string literals, so the quote in the password arrives
    // escaped: pas"se becomes "pas\"se".
    pont("demander");
    assertEquals("window.__pdFill && window.__pdFill(\"ana@exemple.fr\",\"pas\\\"se\");",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void neRemplitRienSansIdentifiantEnregistre() throws Exception {
    pont("demander");
    // Null means that no script was evaluated at all, not even a guarded call.
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void soumetLeFormulaireQuandLEnregistrementEchoue() throws Exception {
    // An empty password makes saving fail, but the form is still submitted.
    pont("enregistrer", "ana@exemple.fr", "");
    assertEquals("window.__pdSoumettre && window.__pdSoumettre();",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void partageLImageParLeFournisseurDeFichiers() throws Exception {
    assertEquals(true, pont("partagerImage", PNG_BASE64, "run 5/k.png"));
    // The name is sanitised: the space and the slash in "run 5/k.png" both become underscores,
    // giving run_5_k.png under cache/images.
    File fichier = new File(activity.getCacheDir(), "images/run_5_k.png");
    assertArrayEquals(PNG, Files.readAllBytes(fichier.toPath()));
    Intent choix = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
    Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, envoi.getAction());
    assertEquals("image/png", envoi.getType());
    // Without this flag the receiving app could not open the content URI.
    assertTrue((envoi.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("com.rennovex.pacedrop.fileprovider", uri.getAuthority());
    // Reading through the content resolver proves that the FileProvider URI resolves to the cache
    // file written above.
    assertArrayEquals(PNG, lire(uri));
  }

  @Test
  public void nePartageRienSiLeBase64EstIllisible() throws Exception {
    // "a" cannot be decoded as base64, so the call returns false before writing a file or starting
    // an intent.
    assertEquals(false, pont("partagerImage", "a", "run.png"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void enregistreLImageDansLaGalerie() throws Exception {
    assertEquals(true, pont("enregistrerImage", PNG_BASE64, "run 5/k.png"));
    ShadowContentResolver.InsertStatement insertion =
        shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
    ContentValues valeurs = insertion.getContentValues();
    assertEquals("run_5_k.png", valeurs.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("image/png", valeurs.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals("Pictures/PaceDrop", valeurs.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    // The bytes written through the inserted URI must equal the decoded payload.
    assertArrayEquals(PNG, lire(insertion.getUri()));
    assertEquals("Image enregistrée dans Pictures/PaceDrop", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void enregistreSousUnNomParDefautSansNom() throws Exception {
    // The null travels as a single vararg element, so enregistrerImage receives a null name.
    assertEquals(true, pont("enregistrerImage", PNG_BASE64, null));
    ContentValues valeurs =
        shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    // With no name, the default pacedrop.png is used.
    assertEquals("pacedrop.png", valeurs.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
  }

  @Test
  public void retourRemonteLHistoriqueDuWebView() {
    shadowOf(web).pushEntryToHistory("https://localhost/");
    shadowOf(web).pushEntryToHistory("https://localhost/course");
    // With two history entries the WebView can go back, so back navigates once and the activity
    // stays open.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void retourSansHistoriqueFermeLApplication() {
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
    // On recent Android the task only moves to the background; back must still follow the pages.
    shadowOf(web).pushEntryToHistory("https://localhost/");
    shadowOf(web).pushEntryToHistory("https://localhost/course");
    // The same activity, already finishing, must still send back to the WebView once it has
    // history.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
  }
}
