package com.rennovex.pacedrop;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Texte du WebView légèrement agrandi.
    if (getBridge() != null && getBridge().getWebView() != null) {
      // 115 means 115 percent of the default text size.
      getBridge().getWebView().getSettings().setTextZoom(115);

      WebView web = getBridge().getWebView();
      // Pont avec le gestionnaire d'identifiants du téléphone : l'appli le
      // découvre via window.PaceDropNative.
      web.addJavascriptInterface(new PontIdentifiants(), "PaceDropNative");
      // Recharge la page une fois le pont installé.
      web.post(new Runnable() {
        @Override
        public void run() {
          // Objects added with addJavascriptInterface become visible to the page only after its
          // next load, so the page is reloaded once. Posting the reload defers it until onCreate
          // has finished.
          web.reload();
        }
      });

      // Autoriser la saisie automatique sur le WebView (remplissage des champs).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Both the WebView and the window's decor view are marked, so autofill services consider
        // the page's fields.
        getBridge().getWebView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
      }
    }

    // Barres système claires (icônes sombres).
    WindowInsetsControllerCompat controleur =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controleur.setAppearanceLightStatusBars(true);
    controleur.setAppearanceLightNavigationBars(true);

    // Bouton « retour » physique : si le WebView peut revenir en arrière dans
    // l'historique, il remonte d'une page ; sinon on ferme l'appli (comportement
    // normal).
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView web = (getBridge() != null) ? getBridge().getWebView() : null;
        if (web != null && web.canGoBack()) {
          web.goBack();
        } else {
          // Disabling this callback first lets the dispatcher fall through to its default
          // handling, which finishes the activity. Left enabled, the dispatcher would call this
          // same method again. It is enabled again afterwards, as recent Android may only move the
          // task to the background.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });
  }

  /** Pont appelé depuis le JavaScript de la page. */
  private class PontIdentifiants {
    @JavascriptInterface
    public void enregistrer(final String identifiant, final String motDePasse) {
      // JavascriptInterface methods run on a WebView background thread, so the Credential Manager
      // work is moved onto the UI thread.
      runOnUiThread(() -> enregistrerIdentifiants(identifiant, motDePasse));
    }

    @JavascriptInterface
    public void demander() {
      runOnUiThread(() -> demanderIdentifiants());
    }

    /** Écrit l'image dans le cache puis ouvre le menu de partage via le fournisseur de fichiers. */
    @JavascriptInterface
    public boolean partagerImage(String base64, String nom) {
      try {
        byte[] octets = Base64.decode(base64, Base64.DEFAULT);
        java.io.File dossier = new java.io.File(getCacheDir(), "images");
        if (!dossier.exists() && !dossier.mkdirs()) return false;
        // A file with the same sanitized name in cache/images is overwritten.
        final java.io.File fichier = new java.io.File(dossier, nomSur(nom));
        try (java.io.FileOutputStream sortie = new java.io.FileOutputStream(fichier)) {
          sortie.write(octets);
        }
        runOnUiThread(() -> {
          try {
            // The authority must match the one the FileProvider is declared with. The read grant
            // lets the receiving app open the content URI.
            Uri uri = FileProvider.getUriForFile(MainActivity.this,
                getPackageName() + ".fileprovider", fichier);
            Intent envoi = new Intent(Intent.ACTION_SEND);
            envoi.setType("image/png");
            envoi.putExtra(Intent.EXTRA_STREAM, uri);
            envoi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(envoi, "Partager"));
          } catch (Throwable ignore) {
            Toast.makeText(MainActivity.this, "Partage impossible", Toast.LENGTH_SHORT).show();
          }
        });
        // True only means the file was written. The share sheet opens later on the UI thread, and
        // its outcome is not reported back to the page.
        return true;
      } catch (Throwable e) {
        return false;
      }
    }

    /** Enregistre directement dans Pictures/PaceDrop (Android 10+), sans ouvrir le
     *  menu de partage ; avant Android 10, passe par le partage. */
    @JavascriptInterface
    public boolean enregistrerImage(String base64, String nom) {
      // RELATIVE_PATH exists only from API 29, so older versions fall back to the share sheet.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return partagerImage(base64, nom);
      try {
        byte[] octets = Base64.decode(base64, Base64.DEFAULT);
        ContentValues valeurs = new ContentValues();
        valeurs.put(MediaStore.Images.Media.DISPLAY_NAME, nomSur(nom));
        valeurs.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        valeurs.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PaceDrop");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valeurs);
        if (uri == null) return false;
        try (java.io.OutputStream sortie = getContentResolver().openOutputStream(uri)) {
          if (sortie == null) return false;
          sortie.write(octets);
        }
        runOnUiThread(() -> Toast.makeText(MainActivity.this,
            "Image enregistrée dans Pictures/PaceDrop", Toast.LENGTH_SHORT).show());
        return true;
      } catch (Throwable e) {
        return false;
      }
    }

    private String nomSur(String nom) {
      // Every character other than a letter, digit, dot, underscore or hyphen becomes an
      // underscore. For example, "run 5/k.png" gives "run_5_k.png", so no slash can point outside
      // the target folder. Null or empty input falls back to "pacedrop.png".
      String propre = nom == null ? "" : nom.replaceAll("[^A-Za-z0-9._-]", "_");
      return propre.isEmpty() ? "pacedrop.png" : propre;
    }
  }

  /** Propose d'enregistrer les identifiants, puis valide la connexion. */
  private void enregistrerIdentifiants(String identifiant, String motDePasse) {
    try {
      CredentialManager gestionnaire = CredentialManager.create(this);
      CreatePasswordRequest requete =
          new CreatePasswordRequest(identifiant, motDePasse);
      // Both callbacks submit the form, so login goes ahead whether the user saves, declines or
      // the request fails.
      gestionnaire.createCredentialAsync(
          this, requete, new CancellationSignal(), ContextCompat.getMainExecutor(this),
          new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
            @Override public void onResult(@NonNull CreateCredentialResponse reponse) {
              // Identifiants enregistrés : on valide la connexion.
              soumettreConnexion();
            }
            @Override public void onError(@NonNull CreateCredentialException e) {
              soumettreConnexion();
            }
          });
    } catch (Throwable ignore) {
      soumettreConnexion();
    }
  }

  /** Déclenche la validation du formulaire côté page web (via le pont JS). */
  private void soumettreConnexion() {
    WebView web = (getBridge() != null) ? getBridge().getWebView() : null;
    if (web != null) web.evaluateJavascript("window.__pdSoumettre && window.__pdSoumettre();", null);
  }

  /** Demande les identifiants enregistrés puis les colle dans le formulaire. */
  private void demanderIdentifiants() {
    try {
      CredentialManager gestionnaire = CredentialManager.create(this);
      GetCredentialRequest requete = new GetCredentialRequest.Builder()
          .addCredentialOption(new GetPasswordOption())
          .build();
      gestionnaire.getCredentialAsync(
          this, requete, new CancellationSignal(), ContextCompat.getMainExecutor(this),
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override public void onResult(@NonNull GetCredentialResponse reponse) {
              Credential credential = reponse.getCredential();
              // Only password credentials are handled; any other credential type is ignored.
              if (credential instanceof PasswordCredential) {
                PasswordCredential mdp = (PasswordCredential) credential;
                remplirConnexion(mdp.getId(), mdp.getPassword());
              }
            }
            @Override public void onError(@NonNull GetCredentialException e) {
              // Annulé ou aucun identifiant : on ne fait rien.
            }
          });
    } catch (Throwable ignore) {}
  }

  /** Appelle window.__pdFill(identifiant, mdp) dans le WebView. */
  private void remplirConnexion(String identifiant, String motDePasse) {
    WebView web = (getBridge() != null) ? getBridge().getWebView() : null;
    if (web == null) return;
    // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so
    // quotes or backslashes in the id or password cannot break the script. window.__pdFill is
    // called only if the page has defined it.
    String js = "window.__pdFill && window.__pdFill("
        + JSONObject.quote(identifiant) + "," + JSONObject.quote(motDePasse) + ");";
    web.evaluateJavascript(js, null);
  }
}
