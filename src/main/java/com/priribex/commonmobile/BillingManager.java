/*
 * Decides whether the user may use paid features from three sources, which hasAccess checks in
 * order: a seven-day trial read from timestamp files, an ANDROID_ID stored by activation, and a
 * subscriptionActive flag set from Play Billing purchase results. start creates the single
 * instance around a Service, opens the BillingClient connection, asks for existing "subs" and
 * "inapp" purchases and stamps the last-opened file; stop closes the connection and clears the
 * instance. Purchase results from queries and from the billing flow all go through handlePurchase,
 * which sets the flag, acknowledges new purchases and sends the local BROADCAST_X. Stored values
 * are written by writeSecureFile as padding, value, padding, and readFileValue reads back the
 * middle string.
 */
package com.priribex.commonmobile;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import support.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Extends ContextWrapper so the object itself is the Context for BillingClient,
 * LocalBroadcastManager and the files directory; it receives both purchase-query answers and
 * purchase updates.
 */
public class BillingManager extends ContextWrapper implements PurchasesResponseListener, PurchasesUpdatedListener {

    /**
     * Created in startBillingConnection and set back to null in endBillingConnection, so null
     * means no connection.
     */
    private BillingClient billingClient = null;
    /**
     * Written only by handlePurchase; hasAccess reads it as the last source of access.
     */
    private boolean subscriptionActive = false;

    /**
     * Each file sits in the app's private files directory and holds one value in the
     * writeSecureFile layout: the two dates as millisecond strings, ActivatedUser as an
     * ANDROID_ID.
     */
    public enum StoredFile {
        AccountCreationDate ("ab.file"),
        LastOpenedDate      ("lo.file"),
        ActivatedUser       ("op.file");

        String path;

        StoredFile(String path) {
            this.path = path;
        }
    }

    /**
     * The one live manager; start replaces it and stop clears it, so the static entry points check
     * it for null.
     */
    private static BillingManager instance;

    /**
     * Private, so start is the only way to build one; the service becomes the base context.
     */
    private BillingManager(Service service) {
        super(service);
    }

    /**
     * Both methods hand back the requested ids and type, so one callback can serve several
     * queries; onSuccess receives the ProductDetails list from the query.
     */
    public interface ProductCallback {
        void onSuccess(String[] subProducts, String productType, List productDetails);

        void onFailure(String[] subProducts, String productType, String message);
    }

    /**
     * Ends any earlier connection first, so at most one BillingClient is open at a time.
     */
    public static void start(Service service) {
        stop();
        instance = new BillingManager(service);
        instance.startBillingConnection();
    }

    /**
     * When nothing was started this only clears the field.
     */
    public static void stop() {
        if (instance != null)  instance.endBillingConnection();
        instance = null;
    }

    private static float getFreeDaysLeft(Context context) {
        long createdTime = readTimestamp(context, StoredFile.AccountCreationDate);
        // 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms. A missing or unreadable creation file reads
        // as 0, so the difference is the whole epoch time and the trial counts as over.
        if (System.currentTimeMillis() - createdTime < 7 * 24 * 60 * 60 * 1000L) {
            long lastOpened = readTimestamp(context, StoredFile.LastOpenedDate);
            // A last-opened stamp later than now means the clock is behind the last recorded open;
            // -1 then denies the trial, because hasAccess needs a value above 0.
            if (lastOpened > System.currentTimeMillis()) return -1;
            if (lastOpened > 0 && lastOpened <= System.currentTimeMillis()) {
                // The float divisor keeps the fraction: an account created 2.5 days ago gives 7 -
                // 2.5 = 4.5 days left.
                float  daysLeft = 7 - (System.currentTimeMillis() - createdTime) / (24f * 60f * 60f * 1000f);
                Utils.logFormat("FREE DAYS left %f",daysLeft);
                return daysLeft;
            }
        }
        // Also reached when the last-opened stamp is 0, that is, missing or unparsable.
        return 0f;
    }

    /**
     * A missing file gives "" from readFileValue, which fails to parse, gets logged and becomes 0,
     * so to every caller 0 means no timestamp.
     */
    private static long readTimestamp(Context context, StoredFile storedFileType) {
        long returnValue;
        String fileContent = readFileValue(context, storedFileType);
        try {
            returnValue = Long.parseLong(fileContent);
        } catch (Exception e) {
            AppUtils.log.logException(new Exception("FileType=" + storedFileType.path + " Error:" + e.toString()));
            returnValue = 0;
        }
        return returnValue;
    }

    private static String readFileValue(Context context, StoredFile storedFileType) {
        DataInputStream dataInputStream = null;
        String fileValue;
        try {
            // The path matches writeSecureFile's, and the file holds three writeUTF strings with
            // the value second.
            dataInputStream = new DataInputStream(new FileInputStream(new File(context.getFilesDir(), storedFileType.path)));
            // skip the random padding written before the value
            dataInputStream.readUTF();
            fileValue = dataInputStream.readUTF();
        } catch (Exception e) {
            // Any failure (missing file, short file, bad encoding) yields "" rather than null, so
            // callers can parse or call equals without null checks.
            fileValue = "";
        } finally {
            if (dataInputStream != null) try { dataInputStream.close(); } catch (Exception cal) { }
        }
        return fileValue;
    }

    private static boolean deleteStoredFile(Context context, StoredFile storedFileType) {
        return new File(context.getFilesDir(), storedFileType.path).delete();
    }

    private static boolean fileExists(Context context, StoredFile storedFileType) {
        return new File(context.getFilesDir(), storedFileType.path).exists();
    }

    /**
     * A null context gets false; otherwise the first source that grants access wins, so an active
     * trial answers without touching the ANDROID_ID or the billing state.
     */
    public static boolean hasAccess(Context context) {
        if (context == null) return false;

        if (getFreeDaysLeft(context) > 0) return true;

        // READ UniqueAppId
        String uniqueAppId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Activation is tied to the device: the id must be non-empty and equal the value that
        // verifyActivation stored, so an empty stored value never matches.
        if (uniqueAppId != null && uniqueAppId.length() > 0 && readFileValue(context, StoredFile.ActivatedUser).equals(uniqueAppId)) return true;

        // Without a running instance the subscription state is unknown, so access is denied even
        // if a purchase exists.
        if (instance == null) return false;

        // Holds whatever the last handled purchase set, and stays false until the first purchase
        // query answers.
        return instance.subscriptionActive;
    }

    public static void launchPurchase(Activity activity, ProductDetails productDetails) {
        // sneakyThrow throws by itself; the throw keyword only satisfies the compiler, and the
        // caller receives the original exception, for example "Error: BillingClient not ready!",
        // without a throws clause.
        if (instance == null) throw sneakyThrow(new Exception("instance is null!"));
        Exception launchError = instance.launchBillingFlow(activity, productDetails);
        if (launchError != null) throw sneakyThrow(launchError);
    }

    /**
     * With no instance the failure goes to the callback at once instead of being thrown.
     */
    public static void queryProducts(String[] subProducts, String productType, ProductCallback callback) {
        if (instance == null) {
            callback.onFailure(subProducts, productType, "instance is null!");
            return;
        }
        instance.queryProductDetails(subProducts, productType, callback);
    }

    private  void startBillingConnection() {
        // Registers this object for purchase updates from launched flows and allows pending
        // one-time purchases; the client is kept so endBillingConnection can close it.
        this.billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        AppUtils.log.logInfo("billingClient starting connection");
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                AppUtils.log.logInfo("onBillingSetupFinished ResponseCode=%d DebugMessage=%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
                // Runs whatever the setup response code is; both product types answer in
                // onQueryPurchasesResponse, so the flag ends with whichever non-empty answer is
                // handled last.
                BillingManager.this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), BillingManager.this);
                BillingManager.this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), BillingManager.this);
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.log.logInfo("onBillingServiceDisconnected");
            }
        });
        AppUtils.log.logInfo("billingClient starting connection...");
        // The last-opened stamp is refreshed on every start, which feeds the clock check in
        // getFreeDaysLeft.
        updateLastOpened(this);
    }

    /**
     * The stamp only moves forward: it is created when absent and replaced only when it is nonzero
     * and in the past.
     */
    public static void updateLastOpened(Context context) {
        Exception writeException = null;
        if (fileExists(context, StoredFile.LastOpenedDate) == false) {
            writeException = writeSecureFile(context, Long.toString(System.currentTimeMillis()), StoredFile.LastOpenedDate);
        } else {
            long lastOpenedDate = readTimestamp(context, StoredFile.LastOpenedDate);
            // A future stamp stays, so getFreeDaysLeft keeps returning -1 until the clock passes
            // it; a stamp that reads as 0 is left as it is.
            if (lastOpenedDate != 0 && lastOpenedDate < System.currentTimeMillis()) {
                writeException = writeSecureFile(context, Long.toString(System.currentTimeMillis()), StoredFile.LastOpenedDate);
            }
        }

        if (writeException != null) AppUtils.log.logException(writeException);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        // 0 is BillingResponseCode.OK; any other code leaves the flag unchanged.
        if (billingResult.getResponseCode() == 0) {
            // stop at the first purchase that is in purchased state
            for (int i = 0; i < list.size() && !handlePurchase((Purchase) list.get(i)); i++) { }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        // On OK every purchase is handled, so the flag ends with the state of the last one in the
        // list; code 1 is USER_CANCELED and is only logged.
        if (billingResult.getResponseCode() == 0 && list != null) {
            for (Purchase currentPurchase : (List<Purchase>) list) {
                handlePurchase(currentPurchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            AppUtils.log.logInfo("onPurchasesUpdated Status = BillingClient.BillingResponseCode.USER_CANCELED");
        } else if (billingResult.getResponseCode() == 5) {
            AppUtils.log.logWarning(new Exception("onPurchasesUpdated"), "onPurchasesUpdated Status = BillingClient.BillingResponseCode.USER_CANCELED");
        } else {
            AppUtils.log.logInfo("onPurchasesUpdated Status = %s (ResponseCode=%d)", billingResult.getDebugMessage(), billingResult.getResponseCode());
        }
    }

    /**
     * Returns true only for an item in the purchased state, which lets onQueryPurchasesResponse
     * stop at the first one.
     */
    private boolean handlePurchase(Purchase purchase) {
        final boolean[] purchaseVerified = {false};
        // State 1 is Purchase.PurchaseState.PURCHASED; every other state clears
        // subscriptionActive.
        if (purchase.getPurchaseState() == 1) {
            this.subscriptionActive = true;
            Utils.logFormat("-->  Json = %s", purchase.getOriginalJson());
            // The acknowledgement runs asynchronously and its result is only logged, so access is
            // granted before it completes.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Utils.logFormat("onAcknowledgePurchaseResponse = %d", billingResult.getResponseCode());
                    }
                });
            }
            purchaseVerified[0] = true;
        } else {
            this.subscriptionActive = false;
        }
        // Sent for every purchase handled, whatever its state, so receivers hear about each
        // change.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_X"));
        return purchaseVerified[0];
    }

    /**
     * Hands text to the logger's runWithCallback: onDone stores this device's ANDROID_ID as the
     * activation, and onError removes any stored one through activateUser.
     */
    public static void verifyActivation(Activity activity, String text) {
        AppUtils.log.runWithCallback(text, new StatusCallback() {
            @Override
            public void onDone() {
                // A null activity leaves no context for the id or the dialog, so nothing changes.
                if (activity == null) return;
                String uniqueAppId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                // writeSecureFile returns null on success; a missing id or a failed write takes
                // the else branch instead.
                if (uniqueAppId != null && uniqueAppId.length() > 0 && writeSecureFile(activity, uniqueAppId, StoredFile.ActivatedUser) == null) {
                    new androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.activation_title)
                            .setMessage(R.string.activation_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the OK button calls AppUtils.stopAndFinish; cancel just
                                    // closes the dialog with the activation already stored.
                                    AppUtils.stopAndFinish(activity);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                } else {
                    // Clears any earlier activation and broadcasts so receivers learn that access
                    // may have changed.
                    deleteStoredFile(activity, StoredFile.ActivatedUser);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("BROADCAST_X"));
                }
            }

            @Override
            public void onError(String message) {
                // Goes through the static instance, so start must have run before this callback
                // fires.
                instance.activateUser(message);
            }
        });
    }

    /**
     * Writes three modified-UTF strings (50 random characters, the content, then 50 more) and
     * replaces the file; it returns null on success or the caught exception and never throws.
     */
    static Exception writeSecureFile(Context context, String content, StoredFile storedFileType) {
        DataOutputStream dataOutputStream = null;
        Exception returnValue = null;
        try {
            char[] hidden = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '~', ' '};
            // Seeded from the clock, so the padding differs from one write to the next.
            Random random = new Random(System.currentTimeMillis());
            File file = new File(context.getFilesDir(), storedFileType.path);
            if (file.exists() == false) file.delete();
            // createNewFile returns false for an existing file, but FileOutputStream truncates it
            // anyway, so the old content is replaced.
            file.createNewFile();
            dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            StringBuilder builder = new StringBuilder(100);
            for (int i = 0; i < 50; i++) {
                builder.append(hidden[random.nextInt(hidden.length - 1)]);
            }
            dataOutputStream.writeUTF(builder.toString());
            dataOutputStream.writeUTF(content);
            builder = new StringBuilder(100);
            for (int i = 0; i < 50; i++) {
                builder.append(hidden[random.nextInt(hidden.length - 1)]);
            }
            dataOutputStream.writeUTF(builder.toString());
        } catch (Exception e) {
            // Failures are returned for the caller to handle: updateLastOpened logs them and
            // verifyActivation treats them as not activated.
            returnValue = e;
        } finally {
            if (dataOutputStream != null) try { dataOutputStream.close(); } catch (Exception e) { }
        }

        return returnValue;
    }

    /**
     * Deletes the stored activation, broadcasts BROADCAST_X and shows the message as a long toast
     * at the center of the screen.
     */
    private void activateUser(String message) {
        deleteStoredFile(this, StoredFile.ActivatedUser);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_X"));
        Utils.showLongToast(this, message, Gravity.CENTER);
    }

    /**
     * With the field set back to null, later launches and queries report not ready instead of
     * using a closed client.
     */
    private  void endBillingConnection() {
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }
    /**
     * Returns an error instead of throwing. Null only means the flow was started; the purchase
     * result arrives later in onPurchasesUpdated.
     */
    public  Exception launchBillingFlow(Activity activity, ProductDetails productDetails) {
        if (activity == null) return new Exception("Activity is null!");
        if (this.billingClient == null || !this.billingClient.isReady()) return new Exception("Error: BillingClient not ready!");

        // Uses the offer token of the first subscription offer in the product details, and the
        // flow carries exactly this one product.
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken())
                .build();
        List<BillingFlowParams.ProductDetailsParams> inappProductDetailsParams = new ArrayList<>();
        inappProductDetailsParams.add(productDetailsParams);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(inappProductDetailsParams).build();
        this.billingClient.launchBillingFlow(activity, billingFlowParams);
        return null;
    }

    /**
     * Reports only through the callback: a null or not-ready client fails at once; otherwise one
     * Product per id, all with the same productType, goes out in a single async query.
     */
    public  void queryProductDetails(String[] productIds, String productType, final ProductCallback callback) {
        if (this.billingClient == null) {
            callback.onFailure(productIds, productType, "BillingClient is null!");
            return;
        }
        if (!this.billingClient.isReady()) {
            callback.onFailure(productIds, productType, "BillingClient is not ready!");
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>(1);
        for (int i=0; i<productIds.length; i++) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productIds[i])
                    .setProductType(productType)
                    .build()
            );
        }
        this.billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build()
                ,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                        // OK passes the returned list unchanged; any other code reaches onFailure
                        // with the debug message after "Error: ".
                        if (billingResult.getResponseCode() == 0) {
                            callback.onSuccess(productIds, productType, productDetailsList);
                            return;
                        }
                        callback.onFailure(productIds, productType, "Error: " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original Throwable is thrown unchanged and no return value is ever produced.
        throw (T) thrown;
    }
}
