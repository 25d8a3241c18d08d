/*
 * Answers at once on the given executor, ignoring the context and the cancellation signal, instead
 * of going through the system service and its selector UI.
 */
package com.rennovex.pacedrop;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the phone's password manager behind the system credential service, which under
 * Robolectric never answers. It keeps the last credential created, as it came, and hands it back
 * to a request that asks for its type. It is emptied between tests.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  private static Credential kept;

  @Resetter
  public static void reset() {
    kept = null;
  }

  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    kept = new Credential(request.getType(), request.getCredentialData());
    executor.execute(() -> callback.onResult(new CreateCredentialResponse(new Bundle())));
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    Credential credential = kept;
    for (CredentialOption option : request.getCredentialOptions()) {
      if (credential != null && option.getType().equals(credential.getType())) {
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        return;
      }
    }
    executor.execute(() -> callback.onError(
        new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)));
  }
}
