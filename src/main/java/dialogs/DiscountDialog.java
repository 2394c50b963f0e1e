/*
 * Builds an alert with a cancel button and an upgrade button; the upgrade button runs the static
 * upgrade, which asks BillingManager for the "subs" product with id SUBSCRIPTION_ID. In the query
 * callback the purchase is launched for the first product detail returned. An empty result and any
 * exception from the launch both go into the callback's own onFailure, so every stop ends in the
 * same long, centred toast.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.ProductDetails;
import com.priribex.commonmobile.BillingManager;
import com.priribex.commonmobile.R;

import java.util.List;

import app.support.AppUtils;

/**
 * The upgrade offer: its button asks the store for the subscription and starts its purchase.
 * Whatever stops the purchase is shown as a toast.
 */
public class DiscountDialog extends DialogFragment {
    /**
     * The one product id that upgrade puts in its query.
     */
    static final String SUBSCRIPTION_ID = "upgrade";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = requireActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade)
                .setMessage(R.string.discountMessage)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgrade(activity);
                    }
                })
                .create();
    }

    /**
     * Static, so it needs no dialog instance; the captured activity serves both the purchase
     * launch and the toast.
     */
    static void upgrade(final Activity activity) {
        BillingManager.queryProducts(new String[]{SUBSCRIPTION_ID}, "subs", new BillingManager.ProductCallback() {
            @Override
            public void onSuccess(String[] subProducts, String productType, List productDetails) {
                // An empty list becomes a failure with its own message instead of an index error
                // at get(0).
                if (productDetails.isEmpty()) {
                    onFailure(subProducts, productType, "No offer available");
                    return;
                }
                try {
                    // Only the first product detail is bought, cast to ProductDetails because the
                    // callback's list is raw.
                    BillingManager.launchPurchase(activity, (ProductDetails) productDetails.get(0));
                } catch (Exception e) {
                    // Calls this callback's onFailure, so the exception's message is what the
                    // toast shows.
                    onFailure(subProducts, productType, e.getMessage());
                }
            }

            @Override
            public void onFailure(String[] subProducts, String productType, String message) {
                AppUtils.showLongToast(activity, message, Gravity.CENTER);
            }
        });
    }
}
