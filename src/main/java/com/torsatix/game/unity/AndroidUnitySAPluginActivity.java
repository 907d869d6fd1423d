/*
 * Unity-facing activity that adds Google Play billing, vibration, toasts, saving images to the
 * gallery, and sharing by email, a chooser or Instagram, reporting outcomes through a
 * UnityAndroidPluginListener. init must run first: it stores the listener and, for a non-empty
 * key, creates and connects a BillingProcessor that has this activity as its handler. Purchases
 * return through onActivityResult to the billing processor, which then calls onProductPurchased or
 * onBillingError, and each of these sends a UnityPluginCode result. Storage-dependent actions
 * first save their arguments in PicInfo, EmailInfo or ShareInfo. Without write permission they
 * request it under their own request code, and onRequestPermissionsResult replays the same call
 * with the saved arguments once it is granted.
 */
package com.torsatix.game.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.unity3d.player.UnityPlayerActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AndroidUnitySAPluginActivity extends UnityPlayerActivity implements BillingProcessor.IBillingHandler {

    public static final String TAG = "UnityPlayerActivity";
    /**
     * Request codes route permission and activity results back to the action that asked, so they
     * must stay distinct from each other.
     */
    private static final int SendEmail = 60001;
    private static final int Share = 60002;
    private static final int ShareInstagram = 60003;
    private static final int InstagramOpened = 60004;
    private static final int OpenGp = 60005;
    private static final int STORAGE_PER = 60000;
    private static final String PER_WRITE_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Only write-external-storage is requested, and every media action checks this same array.
     */
    private static final String[] requestPermissions = {PER_WRITE_EXTERNAL_STORAGE};

    private Activity context;
    BillingProcessor billing;
    /**
     * Key handed to BillingProcessor. When it is empty, billing is never created and every
     * purchase call stops at canPay.
     */
    String payKey = "";
    UnityAndroidPluginListener unityListener;
    Vibrator vibrator;
    /**
     * Arguments of an action waiting on a permission request. onRequestPermissionsResult reads
     * them back and sets them to null after the replay.
     */
    PicInfo picInfo = null;
    EmailInfo emailInfo = null;
    ShareInfo shareInfo = null;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        // The Vibrator is fetched once here, and vibrate does nothing if none is returned.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void init(String payKey, UnityAndroidPluginListener unityListener) {
        Log.d(TAG, "PayActivity Init Execute!");
        this.payKey = payKey;
        this.unityListener = unityListener;
        // Without a key the listener is still kept, so the non-billing features work, but no
        // BillingProcessor is made.
        if (payKey == null || "".equals(payKey)) {
            Log.w(TAG, "payKey is null or empty");
            return;
        }
        // This activity is passed as the handler, so initialisation and purchase outcomes arrive
        // in the IBillingHandler methods below.
        billing = new BillingProcessor(this, payKey, this);
        billing.initialize();
    }

    public void toast(final String text) {
        final Activity activity = this;
        // Toasts must be shown on the UI thread, and posting there lets this method be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void vibrate(long milliseconds, int amplitude) {
        if (vibrator != null) {
            // One-shot effects with an amplitude exist from API 26. Amplitude must be 1 to 255 or
            // VibrationEffect.DEFAULT_AMPLITUDE. Older devices use the duration-only call and
            // ignore amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            } else {
                vibrator.vibrate(milliseconds);
            }
        }
    }

    public void savePictureToGallery(byte[] data ,String dirName, String fileName) {
        // Arguments are saved before the check so that a later permission grant can replay this
        // call.
        picInfo = new PicInfo(data, dirName, fileName);
        if (EasyPermissions.hasPermissions(this, requestPermissions)) {
            Bitmap bm = PluginUtils.byte2BitMap(data);
            String path = PluginUtils.saveImageToGallery(this, bm, dirName, fileName);
            // Success is judged only by saveImageToGallery returning a non-null path. The message
            // and data strings are empty.
            unityListener.onPluginResult(path != null ? UnityPluginCode.SAVE_PIC_SUCCESS : UnityPluginCode.SAVE_PIC_FAILED, "" , "");
        } else {
            // No result is sent yet; it arrives from onRequestPermissionsResult under STORAGE_PER.
            ActivityCompat.requestPermissions(this, requestPermissions, STORAGE_PER);
        }
    }

    public void openGoogleMarket(String packageName, String marketPackageName, int requestCode) {
        try {
            Log.i(TAG, "openGoogleMarket --> installed gp");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            // Pinning the intent to the Play Store app makes startActivityForResult throw when
            // that app is missing, which sends control to the web fallback below.
            intent.setPackage("com.android.vending");
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.i(TAG, "gp store not installed  ---------- > to web url");
            e.printStackTrace();
            openWebInstUrl(packageName, requestCode);
        }
    }

    public void openWebInstUrl(String packageName, int requestCode) {
        // Same details URL with no package set, so any app that handles the link can open it. It
        // uses the same requestCode as the store call.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        startActivityForResult(intent, requestCode);
    }

    public void shareToInstagram(byte[] data) {
        try {
            Log.i(TAG, "shareToInstagram -- >");
            // Title and body are empty because only the image is replayed after a permission
            // grant.
            shareInfo = new ShareInfo(data, "", "");
            if (EasyPermissions.hasPermissions(this, requestPermissions)) {
                boolean installed = PluginUtils.checkAppInstalled(this, "com.instagram.android");
                if (installed) {
                    Log.i(TAG, "shareToInstagram installed -- >");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // With no image bytes, nothing is launched and Unity receives no result.
                    if (data != null && data.length > 0) {
                        Bitmap bm = PluginUtils.byte2BitMap(data);
                        // insertImage stores the bitmap in MediaStore and returns its URI as a
                        // string, which is then passed to Instagram through EXTRA_STREAM.
                        Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
                        Log.i(TAG, "share with instagram");
                        shareIntent.setPackage("com.instagram.android");
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        // The InstagramOpened code makes onActivityResult tell Unity when the user
                        // returns.
                        startActivityForResult(shareIntent,
                                InstagramOpened);
                    }

                } else {
                    Log.i(TAG, "shareToInstagram not installed -- >");
                    // The store page opens under the same InstagramOpened code, so returning from
                    // it is reported exactly like returning from a share.
                    openGoogleMarket("com.instagram.android", "com.android.vending", InstagramOpened);
                }
            } else {
                ActivityCompat.requestPermissions(this, requestPermissions, ShareInstagram);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendEmail(String to, String subject, String text, byte[] data) {
        try {
            emailInfo = new EmailInfo(to, subject, text, data);
            if (EasyPermissions.hasPermissions(this, requestPermissions)) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                i.setType("message/rfc822");
                // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped in
                // one.
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, text);
                // The image is attached only when bytes are given; the text parts are sent either
                // way. No result code goes to Unity on this path.
                if (data != null && data.length > 0) {
                    Bitmap bm = PluginUtils.byte2BitMap(data);
                    Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
                    i.putExtra(Intent.EXTRA_STREAM, imageUri);
                }
                startActivity(Intent.createChooser(i, "Choose Email Client"));
            } else {
                ActivityCompat.requestPermissions(this, requestPermissions, SendEmail);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void share(byte[] data, String title, String textBody) {
        try {
            shareInfo = new ShareInfo(data, title, textBody);
            if (EasyPermissions.hasPermissions(this, requestPermissions)) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Without image bytes only the text is shared, with title as the chooser heading.
                if (data == null || data.length == 0) {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textBody);
                    startActivity(Intent.createChooser(shareIntent, title));
                } else {
                    Bitmap bm = PluginUtils.byte2BitMap(data);
                    String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                    // If MediaStore returns no path for the image, the share falls back to plain
                    // text.
                    if (imagePath != null) {
                        Log.i(TAG, "share with image");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                        shareIntent.setType("image/*");
                        // sms_body carries the text for messaging apps, because EXTRA_TEXT is not
                        // set alongside the image.
                        shareIntent.putExtra("sms_body", textBody);
                    } else {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textBody);
                    }
                    startActivity(Intent.createChooser(shareIntent, title));
                }
            } else {
                ActivityCompat.requestPermissions(this, requestPermissions, Share);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The outcome is not returned here. It arrives later in onProductPurchased or onBillingError.
     */
    public void doPurchase(String productId, String cpInfo) {
        if (!canPay()) {
            return;
        }
        if (productId == null || "".equals(productId)) {
            Log.w(TAG, "productId is null or empty");
            return;
        }
        billing.purchase(this, productId, cpInfo);
    }

    /**
     * Same checks as doPurchase, but this starts a subscription flow.
     */
    public void doSubscribe(String productId, String cpInfo) {
        if (!canPay()) {
            return;
        }
        if (productId == null || "".equals(productId)) {
            Log.w(TAG, "productId is null or empty");
            return;
        }
        billing.subscribe(this, productId, cpInfo);
    }


    /**
     * Returns a JSON array of PurchaseRespData for each owned subscription and product that has
     * transaction details, or "[]" when nothing qualifies. billing is only created by init with a
     * key, so that call must come first.
     */
    public String getPaymentHistory() {
        // Refreshes the library's owned-purchase lists from Google before they are read below.
        billing.loadOwnedPurchasesFromGoogle();
        List<PurchaseRespData> datas = new ArrayList<PurchaseRespData>();
        List<String> subProducts = billing.listOwnedSubscriptions();
        List<String> purchaseProducts = billing.listOwnedProducts();
        Log.i(TAG, "purchaseProducts =>" + (purchaseProducts == null ? 0 : purchaseProducts.size()));
        if (!PluginUtils.isEmpty(subProducts)) {
            for (String subId : subProducts) {
                SkuDetails subDetail = billing.getSubscriptionListingDetails(subId);
                TransactionDetails transactionDetails = billing.getSubscriptionTransactionDetails(subId);
                PurchaseRespData respData = null;
                if (transactionDetails != null) {
                    // Each entry is built from the raw response JSON of its transaction. Items
                    // without transaction details are left out.
                    respData = JSON.parseObject(transactionDetails.purchaseInfo.responseData, PurchaseRespData.class);
                }
                if (subDetail != null && respData != null) {
                    // Periods are converted by getPurchasePeriodDay, so "P1M" becomes 30 days and
                    // "P1W" becomes 7. An empty free-trial period gives 0.
                    respData.setSubPeriod(PluginUtils.getPurchasePeriodDay(subDetail.subscriptionPeriod));
                    respData.setSubFreePeriod(PluginUtils.getPurchasePeriodDay(subDetail.subscriptionFreeTrialPeriod));
                    respData.setPrice(new BigDecimal(subDetail.priceValue));
                }
                if (respData != null) {
                    datas.add(respData);
                }
            }
        }
        if (!PluginUtils.isEmpty(purchaseProducts)) {

            for (String productId : purchaseProducts) {
                Log.i(TAG, productId);
                SkuDetails productDetail = billing.getPurchaseListingDetails(productId);
                TransactionDetails transactionDetails = billing.getPurchaseTransactionDetails(productId);
                PurchaseRespData respData = null;
                if (transactionDetails != null) {
                    respData = JSON.parseObject(transactionDetails.purchaseInfo.responseData, PurchaseRespData.class);
                }
                if (productDetail != null && respData != null) {
                    // One-time products get only a price, and their period fields stay unset.
                    respData.setPrice(new BigDecimal(productDetail.priceValue));
                }
                if (respData != null) {
                    datas.add(respData);
                }
            }
        }
        return JSON.toJSONString(datas);
    }

    /**
     * Shows a toast giving the reason and returns false when billing was never created or the Play
     * billing service is unavailable.
     */
    private boolean canPay() {
        if (this.billing == null) {
            toast("please init google pay service first!");
            return false;
        }
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            toast("google pay service is not available!");
            return false;
        }
        return true;
    }


    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails transactionDetails) {
        // A missing transaction or missing purchase info is reported as a failure at once.
        if(transactionDetails == null || transactionDetails.purchaseInfo == null){
            unityListener.onPluginResult(UnityPluginCode.PURCHASE_FAILED, "purchase failed", "");
            return;
        }
        String _productId = transactionDetails.purchaseInfo.purchaseData.productId;
        String _developerPayload = transactionDetails.purchaseInfo.purchaseData.developerPayload;
        if(transactionDetails.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully){
            SkuDetails skuDetails;
            // A developer payload starting with "subs" selects the subscription listing, and any
            // other payload selects the one-time listing. The result is only logged.
            if (_developerPayload.startsWith("subs")) {
                skuDetails = billing.getSubscriptionListingDetails(_productId);
            } else {
                skuDetails = billing.getPurchaseListingDetails(_productId);
            }
            Log.d(TAG, JSON.toJSONString(skuDetails));
            Log.d(TAG, transactionDetails.purchaseInfo.responseData);
            // Only this one product id is consumed, so it can be bought again. Other products stay
            // owned.
            if("neon.glow.real3d.color.puzzle.free.android.299".equals(transactionDetails.purchaseInfo.purchaseData.productId)) {
                billing.consumePurchase(transactionDetails.purchaseInfo.purchaseData.productId);
            }
            // Unity receives the purchase response, parsed into PurchaseRespData and serialised
            // again, as the data argument.
            PurchaseRespData respData = JSON.parseObject(transactionDetails.purchaseInfo.responseData, PurchaseRespData.class);
            unityListener.onPluginResult(UnityPluginCode.PURCHASE_SUCCESS, "purchase success", JSON.toJSONString(respData));
        }else{
            unityListener.onPluginResult(UnityPluginCode.PURCHASE_FAILED, "purchase failed", "");
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Only logs. Owned purchases are read on demand by getPaymentHistory.
        Log.i(TAG, "onPurchaseHistoryRestored  ---- > ");

    }


    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        if (error != null) {
            error.printStackTrace();
        }
        // Every billing error reaches Unity as PURCHASE_FAILED with the same message. The
        // Throwable is only printed.
        unityListener.onPluginResult(UnityPluginCode.PURCHASE_FAILED, "purchase failed", "");
    }

    @Override
    public void onBillingInitialized() {
        Log.i(TAG, "onBillingInitialized");
        try {
            if (billing != null) {
                // Loads owned purchases once the service is connected, so the library's owned
                // lists are filled before any history call.
                boolean prePayRst = billing.loadOwnedPurchasesFromGoogle();
                Log.i(TAG, "prePayRst == > " + prePayRst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.i(TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Instagram returns are reported to Unity whatever the resultCode is.
        if (requestCode == InstagramOpened) {
            Log.i(TAG, "InstagramOpened callback");
            unityListener.onPluginResult(UnityPluginCode.InstgramOpened, "InstgramOpened", "InstgramOpened");
        }

        // The billing processor gets first claim on the result. Only results it does not handle,
        // or every result when billing is absent, reach the parent activity.
        if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An empty grantResults array counts as granted, because the loop finds no denial.
     */
    public boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted case replays the saved call, which checks the permission again, then clears
        // the saved arguments. Every denial reports SAVE_PIC_FAILED whatever the action, and
        // unknown request codes are ignored.
        switch (requestCode) {
            case STORAGE_PER: {
                if (hasAllPermissionsGranted(grantResults)) {
                    savePictureToGallery(picInfo.data, picInfo.dirName, picInfo.fileName);
                    picInfo = null;
                } else {
                    unityListener.onPluginResult(UnityPluginCode.SAVE_PIC_FAILED, "", "");
                }
                return;
            }
            case SendEmail: {
                if (hasAllPermissionsGranted(grantResults)) {
                    sendEmail(emailInfo.email, emailInfo.title, emailInfo.body, emailInfo.imgData);
                    emailInfo = null;
                } else {
                    unityListener.onPluginResult(UnityPluginCode.SAVE_PIC_FAILED, "", "");
                }
                return;
            }
            case Share: {
                if (hasAllPermissionsGranted(grantResults)) {
                    share(shareInfo.imgData, shareInfo.title, shareInfo.textBody);
                    shareInfo = null;
                } else {
                    unityListener.onPluginResult(UnityPluginCode.SAVE_PIC_FAILED, "", "");
                }
                return;
            }
            // Share and ShareInstagram both read shareInfo, so whichever of those calls ran last
            // supplies the replayed arguments.
            case ShareInstagram: {
                if (hasAllPermissionsGranted(grantResults)) {
                    shareToInstagram(shareInfo.imgData);
                    shareInfo = null;
                } else {
                    unityListener.onPluginResult(UnityPluginCode.SAVE_PIC_FAILED, "", "");
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billing != null) {
            // Releases the billing service connection made in init.
            billing.release();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Unity is told of each resume, but only once init has supplied a listener.
        if(unityListener != null){
            unityListener.onPluginResult(UnityPluginCode.ON_RESUME, "ON_RESUME", "");
        }
    }
    /**
     * Pending arguments of savePictureToGallery while storage permission is requested.
     */
    class PicInfo {
        public PicInfo(byte[] data, String dirName, String fileName) {
            this.data = data;
            this.dirName = dirName;
            this.fileName = fileName;
        }

        public byte[] data;
        public String dirName;
        public String fileName;
    }

    /**
     * Pending arguments of share or shareToInstagram. For Instagram, only imgData carries a value.
     */
    class ShareInfo {
        public ShareInfo(byte[] imgData, String title, String textBody) {
            this.imgData = imgData;
            this.title = title;
            this.textBody = textBody;
        }

        byte[] imgData;
        String title;
        String textBody;
    }

    /**
     * Pending arguments of sendEmail while storage permission is requested.
     */
    class EmailInfo {
        public EmailInfo(String email, String title, String body, byte[] imgData) {
            this.email = email;
            this.title = title;
            this.body = body;
            this.imgData = imgData;
        }

        String email;
        String title;
        String body;
        byte[] imgData;
    }

}
