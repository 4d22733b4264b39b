package es.udc.gestortareas.util;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import es.udc.gestortareas.R;

/**
 * Asks for the user's biometrics. Where the device cannot authenticate (no hardware, none
 * enrolled), the callback gets that error at once, so the caller can fall back to its password.
 */
public class BiometricUtils {

	public static void displayBiometricPrompt(FragmentActivity activity,
			BiometricPrompt.AuthenticationCallback callback) {
		int status = BiometricManager.from(activity)
				.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
		if (status != BiometricManager.BIOMETRIC_SUCCESS) {
			// BiometricManager's error codes equal BiometricPrompt's for the same cause, and none is
			// 13, the negative button.
			callback.onAuthenticationError(status, activity.getString(R.string.biometric_unavailable));
			return;
		}
		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(activity.getString(R.string.biometric_title))
				.setNegativeButtonText(activity.getString(R.string.cancel))
				.build();
		new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
				.authenticate(promptInfo);
	}
}
