/*
 * Hosts the product screens: a pager of products fills a container built in code, and a checkout
 * form slides in above it on the back stack when a product is bought. The product list arrives as
 * a key into Product's shared store, not inside the intent itself. The checkout form calls back
 * here through its adapter interface to open the address and card screens, whose replies are
 * parsed and handed to the form. It also calls back to submit an order, which runs behind a
 * blocking progress dialog until the order callback either reports the failure to the form or
 * shows a confirmation that closes the activity.
 */
package com.alvelio.viss.product;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.product.model.Address;
import com.alvelio.viss.product.model.Order;
import com.alvelio.viss.product.model.PaymentAccount;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ProductActivity extends FragmentActivity implements ProductPageView.ProductAdapter,
        ProductCheckoutFragment.ProductCheckoutAdapter {
    /**
     * The container is built in code, so this id is what every fragment transaction and the fragment
     * manager's restore after recreation use to find it.
     */
    private static final int FRAGMENT_CONTAINER_ID = 1;
    /**
     * Intent extras: a key into Product's store for the product array, the starting page index (0
     * when absent), and an optional merchant id passed on to the pager for analytics.
     */
    public static final String EXTRA_PRODUCTS_KEY = "products";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_MERCHANT_ID = "merchant_id";

    /**
     * Request codes for the address and card screens; onActivityResult tells the two replies apart
     * by these values.
     */
    private static final int REQUEST_ADDRESS = 1;
    private static final int REQUEST_CREDIT_CARD = 2;

    /**
     * Set whenever a checkout form is added or restored. The order callback and onActivityResult
     * deliver their results to it, so both rely on a form being open.
     */
    ProductCheckoutFragment checkoutFragment;
    /**
     * Built on the first submit and reused for later ones. onDestroy sets it back to null, and the
     * order callback reads that as the activity being gone.
     */
    ProgressDialog dialog;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyTabActivity.isreturn = false;
        FrameLayout container = new FrameLayout(this);
        container.setId(FRAGMENT_CONTAINER_ID);
        setContentView(container);

        // Only a fresh start builds the pager. After recreation the fragment manager re-adds the
        // saved fragments itself, and adding another here would stack a second pager on top.
        if (savedInstanceState == null) {
            String productKey = getIntent().getStringExtra(EXTRA_PRODUCTS_KEY);
            JSONArray products = Product.get(productKey);
            // clear the global variable so we won't keep using it
            Product.remove(productKey);
            // When the store returns no array, an empty one is used so the pager simply shows zero
            // pages.
            if (products == null) {
                products = new JSONArray();
            }

            int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
            ProductFragment fragment = new ProductFragment();
            fragment.setProducts(products, position);
            fragment.setAdapter(this);
            fragment.setMerchantId(getIntent().getStringExtra(EXTRA_MERCHANT_ID));
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        } else {
            // The adapter links and the checkout field are not kept across recreation, so they are
            // set again here for every restored fragment: the pager, and the checkout form when it
            // was open over it.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ProductFragment) {
                    ((ProductFragment)fragment).setAdapter(this);
                } else if (fragment instanceof ProductCheckoutFragment) {
                    checkoutFragment = (ProductCheckoutFragment)fragment;
                    checkoutFragment.setAdapter(this);
                }
            }
        }
    }

    @Override
    public void onCheckout(Product product) {
        // Each checkout builds a new form. The product is passed as its string form in the
        // arguments, which the fragment manager keeps across recreation.
        checkoutFragment = new ProductCheckoutFragment();
        checkoutFragment.setAdapter(this);

        Bundle args = new Bundle();
        args.putString(ProductCheckoutFragment.ARGUMENT_PRODUCT, product.toString());
        checkoutFragment.setArguments(args);

        // The form is added over the pager, not in place of it. It goes on the back stack so the
        // back key and onCheckoutCancel's popBackStack remove it with the pop animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom,
                        R.anim.slide_in_bottom, R.anim.slide_out_top)
                .add(FRAGMENT_CONTAINER_ID, checkoutFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onProductClose() {
        // Closing from the pager ends the whole activity.
        finish();
    }

    @Override
    public void onCheckoutCancel() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCheckoutSubmit(Order order, PaymentAccount account) {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setTitle("Processing Your Order");
            dialog.setMessage(getString(R.string.loading_message));
            // Not cancelable, so the user cannot back out of the form while the order is pending.
            dialog.setCancelable(false);
        }

        dialog.show();
        Order.create(order, account, new Order.OrderCallback() {
            @Override
            public void onComplete(Order order, JSONResult result, JSONRequest request) {
                // onDestroy clears the dialog, so a callback that arrives after the activity is
                // gone stops here: its window and its checkout form went with it.
                if (dialog == null) return;
                dialog.dismiss();
                // A null order means the request failed: the form is given the result to show, and
                // the event is tracked as a Checkout Success with value false.
                if (order == null) {
                    checkoutFragment.onCheckoutFailed(result);
                    Analytics.trackCriticalEvent("Checkout", "Success", false);
                } else {
                    onCheckoutSucceed(order);
                }
            }
        });
    }

    public void onCheckoutSucceed(Order order) {
        // The text is built in order: order number, confirmed message, an account-created line
        // only when a new account is made, then the check-status line.
        StringBuilder message = new StringBuilder();
        message.append("Order Id: ").append(order.getOrderNumber()).append('\n');
        message.append("  \n").append(getString(R.string.message_order_confirmed)).append("\n  ");

        boolean userCreated = false;
        // A guest checkout whose response carries a non-empty new_user_token is logged in as that
        // new user. Its profile is built from the order's contact fields plus the response's
        // customer_id and token. optString gives an empty string for absent keys, so a missing
        // token skips this branch.
        if (!AccountManager.getInstance().hasAccount() &&
            order.getJSONObject().optString("new_user_token").length() != 0) {
            userCreated = true;
            message.append(getString(R.string.message_order_confirmed_account_created));

            JSONObject json = new JSONObject();
            try {
                json.put("first_name", order.getFirstname());
                json.put("last_name", order.getLastname());
                json.put("email", order.getEmail());
                json.put("phone", order.getPhone());
                json.put("user_id", order.getJSONObject().optString("customer_id"));
                json.put("user_token", order.getJSONObject().optString("new_user_token"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AccountManager.getInstance().loginByUserProfile(this, json);
        } else if (AccountManager.getInstance().hasAccount() &&
                   "".equals(AccountManager.getInstance().getUserProfile().getPhone())) {
            // Signed-in users whose stored phone is empty get the order's phone written into their
            // profile JSON, which is then sent as an update. A non-empty phone is left alone.
            JSONObject json = AccountManager.getInstance().getUserProfile().getJSONObject();
            try {
                json.put("phone", order.getPhone());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AccountManager.getInstance().updateUserProfile(this, json, null);
        }
        message.append(getString(R.string.message_order_confirmed_check_status));

        // The dialog is not cancelable and finishes the activity on OK, so after a successful
        // order the only way out is to close the product screens.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ui__popupmessage_icon_order_dark)
                .setTitle(R.string.order_successful)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setMessage(message.toString())
                .show();

        // Has Account is true only when this checkout did not create an account.
        Analytics.trackCriticalEvent("Checkout", "Success", true, "Has Account", !userCreated, "Order Id", order.getOrderNumber());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity. Nulling it is the
        // signal the order callback checks.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onAddAddress(Address editAddress) {
        Intent intent = new Intent(this, ShippingAddressActivity.class);

        // With no address the screen opens empty for a new entry; otherwise the address's JSON
        // string is passed in for editing.
        if (editAddress != null) {
            intent.putExtra(ShippingAddressActivity.EXTRA_EDIT_ADDRESS, editAddress.getJSONObject().toString());
        }

        startActivityForResult(intent, REQUEST_ADDRESS);
    }

    @Override
    public void onAddPaymentAccount(PaymentAccount editAccount) {
        Intent intent = new Intent(this, CreditCardInputActivity.class);

        // Same pattern as onAddAddress: null opens an empty card form, and an existing account is
        // passed as its JSON string.
        if (editAccount != null) {
            intent.putExtra(CreditCardInputActivity.EXTRA_EDIT_ACCOUNT, editAccount.getJSONObject().toString());
        }

        startActivityForResult(intent, REQUEST_CREDIT_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADDRESS) {
            // Any non-OK result, or OK with no data, is logged as a cancel. An OK reply without
            // the new-address extra logs nothing.
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra(ShippingAddressActivity.EXTRA_NEW_ADDRESS)) {
                    String addressStr = data.getStringExtra(ShippingAddressActivity.EXTRA_NEW_ADDRESS);
                    try {
                        // A reply that fails to parse is only printed, and the add event below is
                        // still logged.
                        Address address = new Address(new JSONObject(addressStr));
                        checkoutFragment.addAddress(address);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Analytics.logEvent("Checkout_Shipping_Address_Add");
                }
            } else {
                Analytics.logEvent("Checkout_Shipping_Address_Cancel");
            }
        } else if (requestCode == REQUEST_CREDIT_CARD) {
            // Handled the same way as the address branch, but for payment accounts.
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra(CreditCardInputActivity.EXTRA_NEW_ACCOUNT)) {
                    String accountStr = data.getStringExtra(CreditCardInputActivity.EXTRA_NEW_ACCOUNT);
                    try {
                        PaymentAccount account = new PaymentAccount(new JSONObject(accountStr));
                        checkoutFragment.addPaymentAccount(account);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Analytics.logEvent("Checkout_Payment_Account_Add");
                }
            } else {
                Analytics.logEvent("Checkout_Payment_Account_Cancel");
            }
        }
        // Passed on so that fragments which started activities of their own still get their
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
