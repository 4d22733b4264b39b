package es.udc.gestortareas.util;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import es.udc.gestortareas.R;

/**
 * Asks for the user's biometrics. Where the device cannot authenticate (no biometric hardware
 * feature, none enrolled), the callback gets that error at once, so the caller can fall back to its password.
 */
public class BiometricUtils {

	public static void displayBiometricPrompt(FragmentActivity activity,
			BiometricPrompt.AuthenticationCallback callback) {
		PackageManager packageManager = activity.getPackageManager();
		boolean hardware = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
				|| Build.VERSION.SDK_INT >= 29 && (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
				|| packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS));
		int status = hardware
				? BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				: BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
		if (status != BiometricManager.BIOMETRIC_SUCCESS) {
			// BiometricManager's error codes equal BiometricPrompt's for the same cause, and none is
			// ERROR_NEGATIVE_BUTTON.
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
