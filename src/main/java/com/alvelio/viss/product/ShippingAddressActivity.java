/*
 * Hosts a ShippingAddressFragment in a container built in code and returns its result to the
 * calling activity. An address passed as a JSON string in EXTRA_EDIT_ADDRESS prefills the form. A
 * save returns RESULT_OK with the new address as a JSON string in EXTRA_NEW_ADDRESS, and a cancel
 * returns RESULT_CANCELED; both finish the activity.
 */
package com.alvelio.viss.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.alvelio.viss.product.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingAddressActivity extends FragmentActivity implements ShippingAddressFragment.ShippingAddressAdapter {

    public final static String EXTRA_EDIT_ADDRESS = "edit_address";
    public final static String EXTRA_NEW_ADDRESS = "new_address";
    private static final int FRAGMENT_CONTAINER_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout view = new FrameLayout(this);
        // Fixed id so the fragment transaction, and the fragment manager's restore after
        // recreation, can target this code-built container.
        view.setId(FRAGMENT_CONTAINER_ID);
        setContentView(view);
        // On a fresh start the form is created here; after recreation the fragment manager has
        // already restored it.
        if (savedInstanceState == null) {
            if (getIntent() == null)
                finish();
            ShippingAddressFragment fragment = new ShippingAddressFragment();
            if (getIntent().hasExtra(EXTRA_EDIT_ADDRESS)) {
                String addressStr = getIntent().getExtras().getString(EXTRA_EDIT_ADDRESS);
                try {
                    // If the extra is not valid JSON, the error is logged and the form opens
                    // empty, as for a new address.
                    Address address = new Address(new JSONObject(addressStr));
                    fragment.setEditAddress(address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            fragment.setAdapter(this);
            getSupportFragmentManager().beginTransaction().add(view.getId(), fragment).commit();
        } else {
            // The restored form does not keep its adapter link, so it is set again here.
            ((ShippingAddressFragment) getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER_ID)).setAdapter(this);
        }
    }

    @Override
    public void onAddressSave(Address address) {
        Intent data = new Intent();
        // The address travels as its JSON text, matching the format EXTRA_EDIT_ADDRESS takes in.
        data.putExtra(EXTRA_NEW_ADDRESS, address.getJSONObject().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onAddressCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
