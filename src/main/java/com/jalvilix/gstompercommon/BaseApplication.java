/*
 * Serves as the shared application base for several app variants. It works out which variant is
 * running from the package name, sets up storage paths and an asset-backed path resolver at
 * startup, and drives a promotion banner and a timed full-screen interstitial. addBannerView must
 * run first: it builds the banner view, sets bannerShown and starts the 90-second timer, and the
 * banner and interstitial methods return early until then. The timer sets interstitialReady, which
 * showInterstitial requires, and showing or dismissing the interstitial restarts the timer. Both
 * promotions pick their images and texts through getAppVariant, and their clicks go to
 * openStoreLink.
 */
package com.jalvilix.gstompercommon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;
import com.jalvilix.android.common.view.ImmersiveDialog;

import app.display.AppSettings;
import app.display.SkinLoader;
import app.display.IntentUtils;
import app.display.Prefs;
import app.display.ScreenMetrics;
import app.display.StorageUtils;
import app.display.ColorTheme;

import app.core.PlaybackSession;
import app.core.PlaybackSessionBase;
import app.fileio.SampleFileHelper;
import app.util.DialogController;
import timer.RepeatTimer;
import timer.TimerCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseApplication extends Application {

    /**
     * Banner view built once by addBannerView and reused; showBannerInLayout attaches it to a new
     * parent, and hideBanner detaches it again.
     */
    private View bannerView = null;
    /**
     * Set only after bannerView is assigned, so a true value guarantees bannerView is non-null for
     * the methods that check it.
     */
    private boolean bannerShown = false;
    /**
     * Holder the banner is currently attached to, or null; hideBanner uses it to detach the
     * banner.
     */
    private RelativeLayout bannerLayout = null;

    /**
     * Becomes true when the interstitial timer fires, and false again on each reset;
     * showInterstitial does nothing while it is false.
     */
    boolean interstitialReady = false;
    /**
     * Pending timer, or null once it has fired; resetInterstitialTimer stops any pending one
     * before creating a new one.
     */
    RepeatTimer interstitialTimer = null;
    
    /**
     * Product titles for the interstitial, assembled character by character; one is chosen per
     * variant in buildDialogInfo.
     */
    private static final String productRhythm = new StringBuffer().append('G').append('-').append('S').append('t').append('o').append('m').append('p').append('e').append('r').append(' ').append('R').append('h').append('y').append('t').append('h').append('m').toString();
    private static final String productVaBeastSynth = new StringBuffer().append('G').append('-').append('S').append('t').append('o').append('m').append('p').append('e').append('r').append(' ').append('V').append('A').append('-').append('B').append('e').append('a').append('s').append('t').append(' ').append('S').append('y').append('n').append('t').append('h').toString();
    private static final String productStudio = new StringBuffer().append('G').append('-').append('S').append('t').append('o').append('m').append('p').append('e').append('r').append(' ').append('S').append('t').append('u').append('d').append('i').append('o').toString();
    private static final String productProducer = new StringBuffer().append('G').append('-').append('S').append('t').append('o').append('m').append('p').append('e').append('r').append(' ').append('P').append('r').append('o').append('d').append('u').append('c').append('e').append('r').toString();

    /**
     * Interstitial message, description and button texts; buildDialogInfo chooses among them per
     * variant.
     */
    private static final String premiumKeyLabel = new StringBuffer().append('P').append('r').append('e').append('m').append('i').append('u').append('m').append(' ').append('(').append('A').append('D').append(' ').append('F').append('R').append('E').append('E').append(')').append(' ').append('K').append('e').append('y').toString();
    private static final String adFreeFunText = new StringBuffer().append('F').append('o').append('r').append(' ').append('A').append('D').append(' ').append('F').append('R').append('E').append('E').append(' ').append('F').append('u').append('n').append('!').toString();
    private static final String getPremiumKeyText = new StringBuffer().append('G').append('E').append('T').append(' ').append('P').append('R').append('E').append('M').append('I').append('U').append('M').append(' ').append('K').append('E').append('Y').toString();
    private static final String fullVersionText = new StringBuffer().append('F').append('u').append('l').append('l').append(' ').append('V').append('e').append('r').append('s').append('i').append('o').append('n').toString();
    private static final String unlimitedAdFreeText = new StringBuffer().append('F').append('o').append('r').append(' ').append('U').append('N').append('L').append('I').append('M').append('I').append('T').append('E').append('D').append(' ').append('&').append(' ').append('A').append('D').append(' ').append('F').append('R').append('E').append('E').append(' ').append('F').append('u').append('n').append('!').toString();
    private static final String getFullVersionText = new StringBuffer().append('G').append('E').append('T').append(' ').append('F').append('U').append('L').append('L').append(' ').append('V').append('E').append('R').append('S').append('I').append('O').append('N').toString();
    private static final String noThanksText = new StringBuffer().append('N').append('O').append(' ').append('T').append('H').append('A').append('N').append('K').append('S').toString();

    protected BaseApplication() {
        super();
    }

    /**
     * Loads with a null theme, so theme attributes are not applied to the drawable.
     */
    private Drawable loadDrawable(int resId) {
        Resources res=getResources();
        return res.getDrawable(resId,null);
    }

    // 0 = Rhythm, 1 = VA-Beast, 3 = Producer, 2 = any other package
    private int getAppVariant() {
        Resources res = getResources();
        String pname = getPackageName();

        if(pname.equals(res.getString(StringIds.rhythmPackage)))
            return 0;

        // Each of variants 1 and 3 matches either of two package strings, so both forms of the
        // package get the same promotion.
        if(pname.equals(res.getString(StringIds.vaBeastPackageB))||pname.equals(res.getString(StringIds.vaBeastPackage)))
            return 1;

        if(pname.equals(res.getString(StringIds.producerPackageB))||pname.equals(res.getString(StringIds.producerPackage)))
            return 3;

        return 2;
    }

    Drawable getBackgroundDrawableA() {
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundA:DrawableIds.backgroundA);
    }

    Drawable getBackgroundDrawableB() {
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundB:DrawableIds.backgroundB);
    }

    Drawable getBackgroundDrawableC() {
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundC:DrawableIds.backgroundC);
    }

    Drawable getBackgroundDrawableD() {
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundD:DrawableIds.backgroundD);
    }

    Drawable getBackgroundDrawableE() {
        // Unlike the other getters, E and F trade resources when isLiteVersion is true: a lite
        // build makes E load backgroundF and F load backgroundE.
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundF:DrawableIds.backgroundE);
    }

    Drawable getBackgroundDrawableF() {
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundE:DrawableIds.backgroundF);
    }

    Drawable getBackgroundDrawableG() {
        return loadDrawable(isLiteVersion()?DrawableIds.backgroundG:DrawableIds.backgroundG);
    }

    /**
     * Returns an empty suffix here; openStoreLink appends whatever this returns to the store URL,
     * and the method is public so a subclass can supply one.
     */
    public String getPurchaseParam(String child, String reference) {
        return "";
    }

    /**
     * Plain holder for one variant's banner images and its store reference label.
     */
    static class BannerInfo {
        Drawable backgroundDrawable;
        Drawable outerDrawable;
        String label;
    }

    /**
     * Chooses images and label by variant; variant 2 has no case and takes the default studio
     * resources. The label is also the store reference handed to openStoreLink, e.g. variant 1
     * passes the vaBeastPackage string.
     */
    BannerInfo buildBannerInfo() {
        Resources res=getResources();
        BannerInfo ret=new BannerInfo();
        int appVar=getAppVariant();
        switch(appVar) {
            case 0:
                ret.backgroundDrawable=getBackgroundDrawableB();
                ret.outerDrawable=loadDrawable(DrawableIds.iconRhythm);
                ret.label=res.getString(StringIds.rhythmLabel);
                break;
            case 1:
                ret.backgroundDrawable=getBackgroundDrawableG();
                ret.outerDrawable=loadDrawable(DrawableIds.iconVaBeast);
                ret.label=res.getString(StringIds.vaBeastPackage);
                break;
            case 3:
                ret.backgroundDrawable=getBackgroundDrawableF();
                ret.outerDrawable=loadDrawable(DrawableIds.iconProducer);
                ret.label=res.getString(StringIds.producerPackage);
                break;
            default:
                ret.backgroundDrawable=getBackgroundDrawableD();
                ret.outerDrawable=loadDrawable(DrawableIds.iconStudio);
                ret.label=res.getString(StringIds.studioLabel);
                break;
        }
        return ret;
    }

    protected void addBannerView() {
        final BannerInfo bannerInfo=buildBannerInfo();

        // Inflated with a null root, so any layout_ attributes on the layout's root are ignored;
        // the explicit params set below give it its size.
        View view= LayoutInflater.from(this).inflate(LayoutIds.banner, null);

        view.setBackground(bannerInfo.outerDrawable);
        final View productImage = view.findViewById(ViewIds.productImage);

        productImage.setBackground(bannerInfo.backgroundDrawable);

        // The uniform margin around the product image is applied only for lite builds running on
        // API 26 or later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            if(isLiteVersion()) {
                ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)productImage.getLayoutParams();
                // getDimension yields float pixels; adding 0.5 before truncation rounds to the
                // nearest pixel, e.g. 12.6 becomes 13.
                int newMarginLeft=(int)(getResources().getDimension(DimenIds.bannerMargin)+0.5f);
                int newMarginTop=(int)(getResources().getDimension(DimenIds.bannerMargin)+0.5f);
                int newMarginRight=(int)(getResources().getDimension(DimenIds.bannerMargin)+0.5f);
                int newMarginBottom=(int)(getResources().getDimension(DimenIds.bannerMargin)+0.5f);
                lp.setMargins(newMarginLeft, newMarginTop, newMarginRight, newMarginBottom);
                productImage.setLayoutParams(lp);
            }
        }

        int width=(int)(getResources().getDimension(DimenIds.bannerWidth)+0.5f);
        int height=(int)(getResources().getDimension(DimenIds.bannerHeight)+0.5f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // These params put the banner top-right, but showBannerInLayout replaces them with its own
        // horizontal rule when it attaches the view.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        view.setLayoutParams(params);
        
        view.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The second argument marks the click as coming from the banner; the interstitial
                // passes a different one.
                openStoreLink(bannerInfo.label, "hsban");
            }
        });

        bannerView=view;
        bannerShown = true;

        // Starts the first countdown, so an interstitial can appear only 90 seconds after the
        // banner is set up.
        resetInterstitialTimer();
    }

    void resetInterstitialTimer() {
        // 90000 ms is 90 seconds between the end of one interstitial and the earliest next one.
        int timerMillis = 90000;
        interstitialReady = false;
        if(interstitialTimer!=null) {
            interstitialTimer.stop();
            interstitialTimer = null;
        }
        // The callback marks the interstitial ready and drops the timer reference, so a later
        // reset finds nothing left to stop.
        interstitialTimer = new RepeatTimer(timerMillis, new TimerCallback() {
            @Override
            public void onTimer() {
                interstitialReady = true;
                interstitialTimer = null;
            }
        });
    }

    /**
     * Plain holder for all texts, the image and the store reference one variant's interstitial
     * needs.
     */
    static class DialogInfo {
        Drawable backgroundDrawable;
        String titleText;
        String messageText;
        String subtitleText;
        String descriptionText;
        String buyButtonText;
        String noThanksText;
        String storeUrlParam;
    }

    /**
     * Fills the holder per variant: variant 0 uses the premium-key texts, and variants 1, 3 and
     * the default use the full-version texts with their own title, image and store reference.
     */
    DialogInfo buildDialogInfo() {
        Resources res=getResources();
        DialogInfo ret=new DialogInfo();
        int appVar=getAppVariant();
        switch(appVar) {
            case 0:
                ret.backgroundDrawable=getBackgroundDrawableB();
                ret.titleText=productRhythm;
                ret.messageText=premiumKeyLabel;
                ret.descriptionText=adFreeFunText;
                ret.buyButtonText=getPremiumKeyText;
                ret.storeUrlParam=res.getString(StringIds.rhythmLabel);
                break;
            case 1:
                ret.backgroundDrawable=getBackgroundDrawableG();
                ret.titleText=productVaBeastSynth;
                ret.messageText=fullVersionText;
                ret.descriptionText=unlimitedAdFreeText;
                ret.buyButtonText=getFullVersionText;
                ret.storeUrlParam=res.getString(StringIds.vaBeastPackage);
                break;
            case 3:
                ret.backgroundDrawable=getBackgroundDrawableF();
                ret.titleText=productProducer;
                ret.messageText=fullVersionText;
                ret.descriptionText=unlimitedAdFreeText;
                ret.buyButtonText=getFullVersionText;
                ret.storeUrlParam=res.getString(StringIds.producerPackage);
                break;
            default:
                ret.backgroundDrawable=getBackgroundDrawableD();
                ret.titleText=productStudio;
                ret.messageText=fullVersionText;
                ret.descriptionText=unlimitedAdFreeText;
                ret.buyButtonText=getFullVersionText;
                ret.storeUrlParam=res.getString(StringIds.studioLabel);
                break;
        }
        ret.noThanksText=noThanksText;
        // The subtitle is "on " followed by the store name resource, the same for every variant.
        ret.subtitleText=new StringBuilder().append("on ").append(res.getString(StringIds.storeName)).toString();
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Resources res=getResources();

        // Every path set below hangs off this directory, which the samples folder is joined under.
        final File filesDir = StorageUtils.getStorageDir(this);

        AppSettings.filesDir = filesDir;
        PlaybackSession.outputFile = filesDir;
        // One File object serves as both the playback input location and the settings cache
        // directory.
        PlaybackSession.inputFile = AppSettings.cacheDir = new File(SampleFileHelper.joinPath(filesDir.getAbsolutePath(), res.getString(StringIds.samplesDirName)));

        // Resolver for built-in content: it turns the factory prefixes into asset paths and reads
        // them through the AssetManager.
        AppSettings.userProfile = new DialogController() {

            private AssetManager assetManager = getAssets();

            // Replaces a leading prefix, adding a slash only when something follows it. E.g.
            // "factorysamples:kits/a.wav" becomes "assets:factorysamples/kits/a.wav", and a bare
            // "factorysamples:" becomes "assets:factorysamples"; other paths pass through
            // unchanged.
            private String rewritePrefix(String path, String prefix, String replacement) {
                if (!path.startsWith(prefix)) {
                    return path;
                }

                final String suffix = path.substring(prefix.length());

                if (suffix.length() > 0) {
                    return replacement + "/" + suffix;
                }

                return replacement;
            }

            @Override
            public String resolvePath(String resourcePath) {
                // Map factory content prefixes to their asset folders
                String path = resourcePath;
                // The rewrites run one after another, but each output starts with "assets:", so no
                // later prefix can match a path an earlier rewrite changed.
                path = rewritePrefix(path, "factorysamples:", "assets:factorysamples");
                path = rewritePrefix(path, "factorysoundsets:", "assets:factorysoundsets");
                path = rewritePrefix(path, "factorysynthpresets:", "assets:synthpresets");
                path = rewritePrefix(path, "initsynthpresets:", "assets:synthinitpresets");
                return path;
            }

            @Override
            protected String[] listAssets(String assetPath) throws IOException {
                return assetManager.list(assetPath);
            }

            @Override
            public InputStream openAsset(String assetPath) throws IOException {
                return assetManager.open(assetPath);
            }
        };
    }

    /**
     * Returns false in this class, so the lite-only branches (margin change and the E/F swap) run
     * only if a subclass overrides this.
     */
    boolean isLiteVersion() {
        return false;
    }

    void openStoreLink(String ref, String child) {
        // URL is the store prefix, then the product reference, then getPurchaseParam's suffix for
        // the given click source.
        Intent myIntent = IntentUtils.createUriIntent(Intent.ACTION_VIEW, Uri.parse(
                new StringBuilder()
                        .append(getResources().getString(StringIds.storeUrlPrefix)).append(ref)
                        .append(getPurchaseParam("inapp",child)).toString()
                ));
        // NEW_TASK is required because startActivity is called on the application context rather
        // than an Activity; NO_HISTORY keeps the store page off the back stack.
        myIntent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(myIntent);
    }

    /**
     * Reads the stored launch counter; a missing key or any exception gives 0.
     */
    public int getAppStartCount() {
        try {
            Prefs.Reader prefs = Prefs.getDefaultPrefs(this);
            return prefs.getInt("nrOfAppStarts", 0);
        } catch (Exception ignore) {}
        return 0;
    }

    /**
     * Overwrites the counter with apply(), which saves in the background; failures are ignored
     * silently.
     */
    public void setAppStartCount(int newCount) {
        try {
            Prefs.Reader mPrefs = Prefs.getDefaultPrefs(this);
            Prefs.Reader.Writer ed = mPrefs.edit();
            ed.putInt("nrOfAppStarts", newCount);
            ed.apply();
        } catch(Exception ignore) {}
    }

    /**
     * rule is the horizontal placement rule, e.g. ALIGN_PARENT_RIGHT. Returns null before
     * addBannerView has run or while the banner still has a parent, so a second call needs
     * hideBanner in between.
     */
    public RelativeLayout showBannerInLayout(int rule) {
        if (bannerShown && bannerView.getParent() == null) {
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            View view = bannerView;
            int width = (int) (getResources().getDimension(DimenIds.bannerWidth) + 0.5f);
            int height = (int) (getResources().getDimension(DimenIds.bannerHeight) + 0.5f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(rule);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            view.setLayoutParams(params);
            layout.addView(view);
            bannerLayout = layout;
            return layout;
        }
        return null;
    }
    public void hideBanner() {
        // Removing the view clears its parent, which lets showBannerInLayout attach it again
        // later.
        if(bannerShown && bannerLayout!=null) {
            try {
                bannerLayout.removeView(bannerView);
            } catch(Exception ignore) {}
            try {
                bannerLayout = null;
            } catch (Exception ignore) {}
        }
    }
    /**
     * Pushes the next interstitial 90 seconds out by restarting the countdown with
     * interstitialReady cleared.
     */
    public void refreshBanner() {
        if(bannerShown) {
            resetInterstitialTimer();
        }
    }

    /**
     * Shows only when the banner is set up, AdState does not suppress ads, and the timer has
     * fired.
     */
    public void showInterstitial(final Activity activity) {
        if(!bannerShown) {
            return;
        }
        if(AdState.isSuppressed()) {
            return;
        }
        if(!interstitialReady) {
            return;
        }

        View view = LayoutInflater.from(this).inflate(LayoutIds.interstitial, null);

        {
            float idealLayoutSide;
            float sides;
            // Padding centres a content area sized from the screen. E.g. landscape 1080x1920:
            // 1080/1.6 = 675, sides = 1920 - 675 = 1245, padding 623 top and bottom. Portrait
            // 1080x1920: 1920/1.6 = 1200, sides = -120, giving -59, so no padding.
            if(AppSettings.landscape) {
                idealLayoutSide = ScreenMetrics.shortSide/1.6f;
                sides = ScreenMetrics.longSide-idealLayoutSide;
            }
            else {
                idealLayoutSide = ScreenMetrics.longSide/1.6f;
                sides = ScreenMetrics.shortSide-idealLayoutSide;
            }
            int sides1=(int)(sides/2.0f+0.5f);
            if(sides1>0) {
                view.setPadding(0, sides1, 0, sides1);
                view.setBackgroundColor(Color.BLACK);
            }
        }

        final DialogInfo ai = buildDialogInfo();

        final View productImage = view.findViewById(ViewIds.productImage);
        final View backgroundImage = view.findViewById(ViewIds.interstitialBackground);
        final View clickArea = view.findViewById(ViewIds.interstitialClickArea);
        // Makes the whole click area tappable; it shares the purchase handler with the button and
        // image.
        clickArea.setClickable(true);

        backgroundImage.setBackground(SkinLoader.getDrawable("rinit_bg.jpg", true));
        productImage.setBackground(ai.backgroundDrawable);

        ((DynamicSolidTextView)view.findViewById(ViewIds.titleText)).setText(ai.titleText);
        ((DynamicSolidTextView)view.findViewById(ViewIds.messageText)).setText(ai.messageText);
        ((DynamicSolidTextView)view.findViewById(ViewIds.subtitleText)).setText(ai.subtitleText);
        ((DynamicSolidTextView)view.findViewById(ViewIds.descriptionText)).setText(ai.descriptionText);

        final CustomButton purchase = (CustomButton)view.findViewById(ViewIds.purchaseButton);
        purchase.setTextColors(-1, -1, -1);
        purchase.setBackgroundColor(0xFF000000);
        purchase.setText(ai.buyButtonText);
        final OnClickListener purchaseClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreLink(ai.storeUrlParam, "hsint");
            }
        };
        purchase.setOnClickListener(purchaseClick);
        productImage.setOnClickListener(purchaseClick);
        clickArea.setOnClickListener(purchaseClick);
        final CustomButton maybeLater = (CustomButton)view.findViewById(ViewIds.noThanksButton);
        maybeLater.setTextColors(-1, -1, -1);
        maybeLater.setBackgroundColor(0xFF606060);
        maybeLater.setText(ai.noThanksText);
        final CustomButton deleteButton = (CustomButton)view.findViewById(ViewIds.closeButton);
        Drawable bt2 = SkinLoader.getDrawable("rbutton_synthland_tclose.png", true);
        // Tints the close icon with the theme's neutral filter.
        bt2.setColorFilter(ColorTheme.neutralFilter);
        deleteButton.setBackground(bt2);

        final Dialog dialog = new ImmersiveDialog(activity);
        final OnClickListener dismissClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        deleteButton.setOnClickListener(dismissClick);
        maybeLater.setOnClickListener(dismissClick);
        // Close and dismiss start disabled and turn on after 1200 ms, so the dialog cannot be
        // dismissed at once.
        deleteButton.setEnabled(false);
        maybeLater.setEnabled(false);
        maybeLater.postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteButton.setEnabled(true);
                maybeLater.setEnabled(true);
            }
        },1200);
        dialog.setContentView(view);

        // Dismissal restarts the countdown, so the next interstitial waits a full 90 seconds after
        // this one closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                resetInterstitialTimer();
            }
        });
        // With cancelling off, back or outside taps cannot close the dialog; only the two enabled
        // buttons can.
        dialog.setCancelable(false);
        try {
            dialog.show();
        }
        catch(RuntimeException ex) {
            // On the first failure immersive mode is turned off and the whole method runs once
            // more; a failure with the flag already set is rethrown, so the retry happens at most
            // once.
            if(ImmersiveDialog.immersiveDisabled) {
                throw ex;
            }
            else {
                ImmersiveDialog.immersiveDisabled=true;
                try {
                    if(dialog.isShowing())
                        dialog.dismiss();
                }
                catch(Exception ignore) {}
                showInterstitial(activity);
                return;
            }
        }
        // Clears interstitialReady right after showing, so repeated calls cannot open a second
        // dialog while this one is up.
        resetInterstitialTimer();
    }

}
