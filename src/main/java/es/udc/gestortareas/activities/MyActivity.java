/*
 * Base activity for the app's screens. It applies the color theme stored in shared preferences
 * before the activity creates its views, and it exposes the chosen color resource ids in public
 * fields that subclasses read after super.onCreate. It also checks whether a paid companion
 * package with a matching signature is installed, which both changes the title and turns off ads.
 * cargarPublicidad needs an adView in the current layout, and the lifecycle overrides pause,
 * resume and destroy that view once it has been set. setContentView also starts the font manager,
 * and onCreateView hands view creation to SimpleFontFactory.
 */
package es.udc.gestortareas.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import es.udc.gestortareas.R;
import es.udc.gestortareas.external.font.FontManager;
import es.udc.gestortareas.external.font.SimpleFontFactory;

public class MyActivity extends AppCompatActivity {
    private static final String TAG = MyActivity.class.getName();
    private AdView adView;
    /**
     * These hold resource ids, not color values; callers resolve them with
     * getResources().getColor.
     */
    public int ACTION_BAR_COLOR;
    public int BACKGROUND_COLOR;
    public int BACKGROUND_IMAGE;
    public int ACCENT_COLOR;
    public String COLOR = "teal";
    protected boolean isPro = false;
    public static final String COLOR_GREEN = "green";
    public static final String COLOR_PURPLE = "purple";
    public static final String COLOR_BLUE = "blue";
    public static final String COLOR_RED = "red";
    public static final String COLOR_ORANGE = "orange";
    public static final String COLOR_BLACK = "black";
    public static final String COLOR_TEAL = "teal";

    /**
     * True only when PackageManager.checkSignatures reports SIGNATURE_MATCH between this app and
     * the named package; a missing package gives a different code and so false.
     */
    protected static boolean isProInstalled(Context context) {
        int hasPaid;
        hasPaid =  context.getPackageManager().checkSignatures(context.getPackageName(), "es.micapps.taskrpro");
        if (hasPaid == PackageManager.SIGNATURE_MATCH) {
            Log.d(TAG, "Versión de pago");
            return true; // Only true if has been paid
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that setTheme takes effect before any view is created.
        initTheme();
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "MobileAds initialized");
            }
        });
        // Computed after super.onCreate; in the pro case the action bar title is replaced.
        this.isPro = isProInstalled(this);
        if (this.isPro) {
            getSupportActionBar().setTitle(R.string.proversion);
        }
    }

    public void initTheme() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing or unrecognized stored value falls through to the default branch, which uses
        // AppTheme and the plain color resources.
        this.COLOR = sharedPrefs.getString("color", COLOR_TEAL);
        switch (this.COLOR) {
            case MyActivity.COLOR_GREEN:
                super.setTheme(R.style.AppThemeGreen);
                ACTION_BAR_COLOR = R.color.actionbargreen;
                BACKGROUND_COLOR = R.color.backgroundgreen;
                BACKGROUND_IMAGE = R.drawable.background_green;
                ACCENT_COLOR = R.color.accentgreen;
                break;
            case MyActivity.COLOR_PURPLE:
                super.setTheme(R.style.AppThemePurple);
                ACTION_BAR_COLOR = R.color.actionbarpurple;
                BACKGROUND_COLOR = R.color.backgroundpurple;
                BACKGROUND_IMAGE = R.drawable.background_purple;
                ACCENT_COLOR = R.color.accentpurple;
                break;
            case MyActivity.COLOR_BLUE:
                super.setTheme(R.style.AppThemeBlue);
                ACTION_BAR_COLOR = R.color.actionbarblue;
                BACKGROUND_COLOR = R.color.backgroundblue;
                BACKGROUND_IMAGE = R.drawable.background_blue;
                ACCENT_COLOR = R.color.accentblue;
                break;
            case MyActivity.COLOR_RED:
                super.setTheme(R.style.AppThemeRed);
                ACTION_BAR_COLOR = R.color.actionbarred;
                BACKGROUND_COLOR = R.color.backgroundred;
                BACKGROUND_IMAGE = R.drawable.background_red;
                ACCENT_COLOR = R.color.accentred;
                break;
            case MyActivity.COLOR_ORANGE:
                super.setTheme(R.style.AppThemeOrange);
                ACTION_BAR_COLOR = R.color.actionbarorange;
                BACKGROUND_COLOR = R.color.backgroundorange;
                BACKGROUND_IMAGE = R.drawable.background_orange;
                ACCENT_COLOR = R.color.accentorange;
                break;
            case MyActivity.COLOR_BLACK:
                super.setTheme(R.style.AppThemeBlack);
                ACTION_BAR_COLOR = R.color.actionbarblack;
                BACKGROUND_COLOR = R.color.backgroundblack;
                BACKGROUND_IMAGE = R.drawable.background_black;
                ACCENT_COLOR = R.color.accentblack;
                break;
            default:
                super.setTheme(R.style.AppTheme);
                ACTION_BAR_COLOR = R.color.actionbar;
                BACKGROUND_COLOR = R.color.background;
                BACKGROUND_IMAGE = R.drawable.background_teal;
                ACCENT_COLOR = R.color.accent;
        }//switch
        // Barra de estado con color
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        // The status bar is tinted with the action-bar color of the chosen theme.
        mTintManager.setStatusBarTintColor(getResources().getColor(ACTION_BAR_COLOR));
        mTintManager.setStatusBarTintEnabled(true);
    }

    public void cargarPublicidad() {
        if (!this.isPro) {
            // r is 0 to 3, and an ad is requested only for 2 or 3, so about half of the non-pro
            // calls load an ad.
            int r = (int) (Math.random()*4);
            Log.d(TAG, "Ads random:" + r);
            if (r > 1) {
                Log.d(TAG, "Ads cargarPublicidad");
                adView = (AdView) findViewById(R.id.adView);
                // Stays hidden until onAdLoaded makes it visible; a failed load only logs a
                // warning, so the view stays hidden.
                adView.setVisibility(View.GONE);
                AdRequest request = new AdRequest.Builder().build();
                // Initiate a generic request to load it with an ad
                adView.loadAd(request);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "Ads onAdLoaded");
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadError) {
                        super.onAdFailedToLoad(loadError);
                        Log.w(TAG, "Ads onAdFailedToLoad");
                    }
                });
            }
        }
    }

    public View onCreateView (String name, Context context, AttributeSet attrs) {
        // Every view inflated through this activity is created by SimpleFontFactory, whatever it
        // returns.
        return new SimpleFontFactory().onCreateView(name, context, attrs);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fonts are initialized after each layout is set, so views from that layout already exist.
        FontManager.getInstance().initialize(this, R.xml.fonts);
    }

    @Override
    protected void onPause() {
        // adView is non-null only after cargarPublicidad passed its pro and random checks;
        // otherwise these overrides only pass through to super.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
