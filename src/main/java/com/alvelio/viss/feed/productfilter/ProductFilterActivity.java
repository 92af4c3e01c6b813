/*
 * Builds a product filter screen from a JSON catalogue keyed by item type, and turns the user's
 * choices into a JSON query stored in shared preferences. The catalogue lives in a static field:
 * it is read once from a bundled asset, then replaced whenever an asynchronous request returns
 * without error. Picking an item type through the ItemTypePreference buttons stores its key,
 * clears the choices that depend on it and rebuilds the gender, material, color and price
 * preferences from that type's entry. Color is chosen in ColorFilterActivity and price in a dialog
 * with a stepped range bar. onPause writes the combined query under the key passed in the intent.
 */
package com.alvelio.viss.feed.productfilter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.rangeseekbar.RangeSeekBar;
import com.alvelio.rangeseekbar.SteppedRangeSeekBar;
import com.alvelio.viss.AppData;
import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONCallback;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the item type buttons and as the change and click listener for
 * the filter preferences, so the callbacks below branch on which view or preference fired.
 */
public class ProductFilterActivity extends PreferenceActivity implements View.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Intent extra naming the shared preference key under which onPause stores the query JSON.
     */
    public static final String EXTRA_PREF_KEY = "pref_key";


    /**
     * Each item type key is stored as the selected type and used to look up that type's object in
     * the catalogue. getFilterKeys also lowercases Watches and Jewelry into an item code key.
     */
    public static final String kItemTypeKeyWatches = "Watches";
    public static final String kItemTypeKeyWomenLeather = "WLs";
    public static final String kItemTypeKeyMenLeather = "MLs";
    public static final String kItemTypeKeyJewelry = "Jewelry";


    String prefKey = null;
    /**
     * Format for one code key, category first and then value: ("item", "watches") gives
     * "code_type_item:watches".
     */
    static final String kCodeKeyPrefix = "code_type_%s:%s";


    //++ static instance properties
    private static JSONObject filter = null;

    //++ Pref Views
    ItemTypePreference itemTypePref;
    ListPreference genderPref;
    ListPreference materialPref;
    Preference colorPref;
    Preference priceRangePref;

    /**
     * Built for the first price dialog and reused by later ones.
     */
    private LinearLayout priceRangeContainer;
    private TextView priceRangeTv;
    /**
     * Rebuilt by setupPriceRange on each preference update, and set to null when the selected type
     * has no prices. getFilterKeys reads the price selection from it.
     */
    private SteppedRangeSeekBar priceRangeSeekbar;

    /**
     * Request code that marks results coming back from ColorFilterActivity.
     */
    private static final int kRequestColor = 1;
    /**
     * Selected color name, or null for all colors. onActivityResult changes it only in memory, and
     * it is written to preferences only in onDestroy. getFilterKeys reads this field, not the
     * stored value.
     */
    String color = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on every creation: a recreated screen gets the same intent back.
        prefKey = getIntent().getStringExtra(EXTRA_PREF_KEY);

        // The catalogue is static, so the asset is read only while this process holds no
        // catalogue.
        if (filter == null) {
            StringBuilder sb = new StringBuilder();
            try {
                // Lines are joined without newlines. A read failure keeps whatever text was read
                // before it.
                BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("fossil_product_filter.json")));
                String str;
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the text is not valid JSON, the catalogue stays null.
            try {
                filter = new JSONObject(sb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The request runs asynchronously, so its result replaces the catalogue only for rebuilds
        // after it arrives. The screen below is built from the catalogue held now.
        updateFilter();
        addPreferencesFromResource(R.xml.pref_product_filter_fossil);

        // Show all resets every filter choice, the item type included.
        Preference showAllPref = findPreference(getString(R.string.pref_product_filter_show_all));
        showAllPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearFilter();
                return true;
            }
        });

        // Registers this activity as the static item type listener so button clicks reach onClick.
        // onDestroy passes null to the matching setter.
        ItemTypePreference.listener = this;
        itemTypePref = (ItemTypePreference) findPreference(getString(R.string.pref_product_filter_item_type));

        genderPref = (ListPreference) findPreference(getString(R.string.pref_product_filter_gender));
        genderPref.setOnPreferenceChangeListener(this);

        materialPref = (ListPreference) findPreference(getString(R.string.pref_product_filter_material));
        materialPref.setOnPreferenceChangeListener(this);

        colorPref = findPreference(getString(R.string.pref_product_filter_color));
        colorPref.setOnPreferenceChangeListener(this);
        colorPref.setOnPreferenceClickListener(this);

        priceRangePref = findPreference(getString(R.string.pref_product_filter_price_range));
        priceRangePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showPriceRangeSlider();
                return true;
            }
        });

        // The text view must exist before updatePreferences, because setupPriceRange writes the
        // current range into it.
        priceRangeTv = new TextView(this);
        priceRangeTv.setTextAppearance(this, android.R.style.TextAppearance_Large);
        priceRangeTv.setGravity(Gravity.CENTER_HORIZONTAL);

        // The stored color is loaded before updatePreferences so the color summary shows it.
        color = PreferenceManager.getDefaultSharedPreferences(this).getString(colorPref.getKey(), null);
        updatePreferences();
        setupActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Serialises the current choices with getFilterKeys. commit writes synchronously, so the
        // string is stored before onPause returns.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(this.prefKey, getFilterKeys().toString())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemTypePreference.setOnItemTypeClickListener(null);

        // Color is persisted only here. A null color removes the key, which onCreate then reads
        // back as null.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (color == null) editor.remove(colorPref.getKey());
        else editor.putString(colorPref.getKey(), color);
        editor.apply();
    }

    /**
     * Asks for a fresh catalogue, choosing the endpoint by build type. On error the current
     * catalogue is kept.
     */
    private void updateFilter() {
        String url = AppData.isProductionBuild()
                ? "http://data.api.example/merchant/product-filter/filter.json"
                : "http://staging.data.api.example/merchant/product-filter/filter.json";
        JSONRequest.executeGETAsync(url, null, new JSONCallback.JSONObjectCallback() {
            @Override
            public void onComplete(JSONResult result, JSONRequest request) {
                if (!result.hasError()) {
                    ProductFilterActivity.filter = result.getJSONObject();
                }
            }
        });
    }

    private void clearFilter() {
        // Zero-duration animators restore full opacity on all four item type buttons at once.
        ObjectAnimator.ofFloat(itemTypePref.watchesIb, "alpha", 1.F).setDuration(0).start(); // set alpha = 1
        ObjectAnimator.ofFloat(itemTypePref.womenLeatherIb, "alpha", 1.F).setDuration(0).start();
        ObjectAnimator.ofFloat(itemTypePref.menLeatherIb, "alpha", 1.F).setDuration(0).start();
        ObjectAnimator.ofFloat(itemTypePref.jewelryIb, "alpha", 1.F).setDuration(0).start();

        removeFilterPref(this);

        // The item type key was removed just above, so the rebuild runs with no type selected.
        onItemTypeChanged();

    }

    /**
     * Needs only a Context, so it can be called without this activity. It removes the item type,
     * each dependent choice and both price bounds, and commits synchronously.
     */
    public static void removeFilterPref(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(context.getString(R.string.pref_product_filter_item_type))
                .remove(context.getString(R.string.pref_product_filter_gender))
                .remove(context.getString(R.string.pref_product_filter_material))
                .remove(context.getString(R.string.pref_product_filter_color))
                .remove(context.getString(R.string.pref_product_filter_price_range))
                .remove(context.getString(R.string.pref_product_filter_price_range) + ":min")
                .remove(context.getString(R.string.pref_product_filter_price_range) + ":max").commit();
    }

    /**
     * A view can have only one parent, so the kept container is detached from the earlier dialog
     * and emptied. Only then are the text view and the current bar added again.
     */
    private void showPriceRangeSlider() {
        if (priceRangeContainer == null) {
            priceRangeContainer = new LinearLayout(this);
            priceRangeContainer.setOrientation(LinearLayout.VERTICAL);
            priceRangeContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            if (priceRangeContainer.getParent() != null) {
                ((ViewGroup) priceRangeContainer.getParent()).removeView(priceRangeContainer);
            }

            priceRangeContainer.removeAllViews();
        }

        priceRangeContainer.addView(priceRangeTv);
        priceRangeContainer.addView(priceRangeSeekbar);

        // Only the OK button stores the range. Closing the dialog any other way stores nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.price_range)
                .setView(priceRangeContainer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPriceRangeChange();
                    }
                })
                .show();
    }

    /**
     * Stores the bar's selection under the price key with ":min" and ":max" suffixes.
     * setupPriceRange reads these back as the starting selection.
     */
    private void onPriceRangeChange() {
        int min = priceRangeSeekbar.getSelectedMinValue();
        int max = priceRangeSeekbar.getSelectedMaxValue();
        priceRangePref.setSummary(String.format("%d - %d", min, max));

        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt(priceRangePref.getKey() + ":min", min)
                .putInt(priceRangePref.getKey() + ":max", max).apply();
    }

    /**
     * Clears every choice that depends on the item type, both in preferences and in memory, then
     * rebuilds the screen for the new type.
     */
    private void onItemTypeChanged() {

        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(getString(R.string.pref_product_filter_gender))
                .remove(getString(R.string.pref_product_filter_material))
                .remove(getString(R.string.pref_product_filter_color))
                .remove(getString(R.string.pref_product_filter_price_range))
                .remove(priceRangePref.getKey() + ":min")
                .remove(priceRangePref.getKey() + ":max")
                .apply();

        // Index 0 is the default entry that updateListPreference puts first.
        genderPref.setValueIndex(0);
        materialPref.setValueIndex(0);
        color = null;
        updatePreferences();
    }


    /**
     * Puts the default entry first, followed by arr. The entry values copy the entries except the
     * first, which takes the default value, so a chosen option stores its own text. For example,
     * arr {"A", "B"} gives entries {default title, "A", "B"} and values {default value, "A", "B"}.
     * The preference is added back to the screen in case an earlier type removed it.
     */
    private void updateListPreference(ListPreference pref, String[] arr) {

        String defaultTitle = getResources().getStringArray(R.array.default_filter_entries)[0];
        String[] entries = new String[arr.length + 1];
        entries[0] = defaultTitle;
        for (int i = 0; i < arr.length; i++) {
            entries[i + 1] = arr[i];
        }
        pref.setEntries(entries);
        String[] values = entries.clone();
        values[0] = getResources().getStringArray(R.array.default_filter_entry_values)[0];
        pref.setEntryValues(values);
        pref.setDefaultValue(values[0]);
        pref.setSummary(pref.getEntry());
        getPreferenceScreen().addPreference(pref);
    }

    /**
     * update preferences
     */
    private void updatePreferences() {

        /**
         * update gender pref
         */
        JSONArray genderArr = JPath.parse(getSelectedItemTypeObject(), "gender", new JSONArray());

        // A type with no genders hides the preference. Otherwise the preference is rebuilt from
        // the list.
        if (genderArr.length() == 0) {
            getPreferenceScreen().removePreference(genderPref);
        } else {
            String[] genders = new String[genderArr.length()];
            for (int i = 0; i < genderArr.length(); i++)
                genders[i] = genderArr.optString(i);
            updateListPreference(genderPref, genders);
        }

        /**
         * update material pref
         */
        JSONArray materialArr = JPath.parse(getSelectedItemTypeObject(), "materials", new JSONArray());
        if (materialArr.length() == 0) {
            getPreferenceScreen().removePreference(materialPref);
        } else {
            String[] materials = new String[materialArr.length()];
            for (int i = 0; i < materialArr.length(); i++)
                materials[i] = materialArr.optString(i);
            updateListPreference(materialPref, materials);
        }

        /**
         * update color pref
         */
        JSONArray colorArray = JPath.parse(getSelectedItemTypeObject(), "colors", new JSONArray());

        // Only the summary is needed here. The color list itself is passed to ColorFilterActivity
        // on click.
        if (colorArray.length() == 0) {
            getPreferenceScreen().removePreference(colorPref);
        } else {
            colorPref.setSummary(color == null ? getString(R.string.show_all) : color);
            getPreferenceScreen().addPreference(colorPref);
        }


        // Prices are read for the currency code of the default locale; optInt gives 0 for a
        // missing code. The HKD prices are used only when both values are zero, so a minimum of 0
        // with a nonzero maximum is kept as it is.
        String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        JSONObject minPrice = JPath.parse(getSelectedItemTypeObject(), "price/min", new JSONObject());
        JSONObject maxPrice = JPath.parse(getSelectedItemTypeObject(), "price/max", new JSONObject());
        int minValue = minPrice.optInt(currency);
        int maxValue = maxPrice.optInt(currency);

        if (minValue == 0 && maxValue == 0) {
            minValue = minPrice.optInt("HKD");
            maxValue = maxPrice.optInt("HKD");
        }

        // Without any price, the price preference is hidden and the bar of an earlier item type
        // is dropped, so no price range is sent.
        if (minValue == 0 && maxValue == 0) {
            getPreferenceScreen().removePreference(priceRangePref);
            priceRangeSeekbar = null;
        } else {
            getPreferenceScreen().addPreference(priceRangePref);
            setupPriceRange(minValue, maxValue);
        }
    }

    /**
     * Picks a round step and widens the bounds to multiples of it. The step grows through 10, 20,
     * 50, 100, 200, 500 and so on by cycling the factors 2, 2.5 and 2. Example: 150 to 2340 gives
     * a range of 2190. That makes 219, 109.5 and 43.8 steps, all too many, then 21.9, so the step
     * is 100 and the bounds become 100 and 2400.
     */
    private void setupPriceRange(int minValue, int maxValue) {
        float range = (maxValue - minValue);
        float pivot = 25.F;

        // If the maximum is not above the minimum, the range is zero or negative and the step
        // stays 10.
        int step = 10;

        float[] factors = new float[]{2.F, 2.5F, 2.F};

        // grow the step until the range is split into at most 25 steps
        int cur = 0;
        while (range / step > pivot) {
            int nextI = cur + 1;
            // The compound assignment casts the product back to int, so 20 times 2.5 gives 50.
            step *= factors[cur];

            if (nextI >= factors.length) {
                cur = 0;
            } else {
                cur = nextI;
            }
        }

        // Flooring the minimum and ceiling the maximum keep both real prices inside the bar.
        int absoluteMin = ((int) Math.floor((float) minValue / (float) step)) * step;
        int absoluteMax = ((int) Math.ceil((float) maxValue / (float) step)) * step;

        priceRangeSeekbar = new SteppedRangeSeekBar(absoluteMin, absoluteMax, step, this);
        // Moving the bar updates only the text. The stored range and the summary change on OK.
        priceRangeSeekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                priceRangeTv.setText(String.format("%d - %d", minValue, maxValue));
            }
        });

        // A stored selection is restored. With none, the bar starts at the full bounds, which
        // getFilterKeys treats as no price filter.
        int currentMin = PreferenceManager.getDefaultSharedPreferences(this).getInt(priceRangePref.getKey() + ":min", absoluteMin);
        int currentMax = PreferenceManager.getDefaultSharedPreferences(this).getInt(priceRangePref.getKey() + ":max", absoluteMax);

        priceRangeSeekbar.setSelectedMinValue(currentMin);
        priceRangeSeekbar.setSelectedMaxValue(currentMax);

        priceRangeTv.setText(String.format("%d - %d", currentMin, currentMax));

        priceRangePref.setSummary(priceRangeTv.getText());
    }


    @Override
    public void onClick(View v) {
        // A view that matches no button leaves the key null. putString with null removes the
        // stored item type.
        String selectItemTypeKey = null;
        if (v == itemTypePref.watchesIb) {
            selectItemTypeKey = kItemTypeKeyWatches;
        } else if (v == itemTypePref.womenLeatherIb) {
            selectItemTypeKey = kItemTypeKeyWomenLeather;
        } else if (v == itemTypePref.menLeatherIb) {
            selectItemTypeKey = kItemTypeKeyMenLeather;
        } else if (v == itemTypePref.jewelryIb) {
            selectItemTypeKey = kItemTypeKeyJewelry;
        }

        // Tapping the type already selected changes nothing.
        if (!TextUtils.equals(selectItemTypeKey, getSelectedItemTypeKey())) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(itemTypePref.getKey(), selectItemTypeKey).apply();
            onItemTypeChanged();
        }
    }

    private String getSelectedItemTypeKey() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(itemTypePref.getKey(), null);
    }

    /**
     * Null when no type is stored or when the catalogue has no object under that key.
     */
    private JSONObject getSelectedItemTypeObject() {
        String selectItemTypeKey = getSelectedItemTypeKey();
        return selectItemTypeKey == null ? null : filter.optJSONObject(selectItemTypeKey);
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the new value be stored. An empty value shows the default title
        // instead of a blank summary.
        if (newValue.toString().isEmpty())
            preference.setSummary(getResources().getStringArray(R.array.default_filter_entries)[0]);
        else
            preference.setSummary(newValue.toString());


        return true;
    }


    @SuppressLint("DefaultLocale")
    private JSONObject getFilterKeys() {
        // Builds a "code_keys" array plus an optional "price_range". Example: Jewelry with color
        // "Gold" and no other choice gives "code_type_item:jewelry" and "code_type_color:gold".
        // With no type selected, the result is an empty object.
        Map<String, Object> maps = new HashMap<String, Object>();
        String selectedItemTypeKey = getSelectedItemTypeKey();
        if (selectedItemTypeKey != null) {
            List<String> codeKeys = new ArrayList<String>();

            // The two leather types map to a fixed gender and material pair instead of an item
            // code.
            if (kItemTypeKeyMenLeather.equals(selectedItemTypeKey)) { // male leather
                codeKeys.add(String.format(kCodeKeyPrefix, "gender", "male"));
                codeKeys.add(String.format(kCodeKeyPrefix, "material", "leather"));
            } else if (kItemTypeKeyWomenLeather.equals(selectedItemTypeKey)) {  // female leather
                codeKeys.add(String.format(kCodeKeyPrefix, "gender", "female"));
                codeKeys.add(String.format(kCodeKeyPrefix, "material", "leather"));
            } else {
                codeKeys.add(String.format(kCodeKeyPrefix, "item", selectedItemTypeKey.toLowerCase()));
            }

            // Values are the option texts stored by updateListPreference, lowercased here. An
            // empty value adds no key.
            String gender = genderPref.getValue();
            if (gender != null && !gender.isEmpty()) {
                codeKeys.add(String.format(kCodeKeyPrefix, "gender", gender.toLowerCase()));
            }

            String material = materialPref.getValue();
            if (material != null && !material.isEmpty()) {
                codeKeys.add(String.format(kCodeKeyPrefix, "material", material.toLowerCase()));
            }

            if (color != null && !color.isEmpty()) {
                codeKeys.add(String.format(kCodeKeyPrefix, "color", color.toLowerCase()));
            }

            JSONArray array = new JSONArray(codeKeys);
            maps.put("code_keys", array);

            // A price range is sent only when the item type has prices and the user has narrowed
            // the full bounds. Both ends are scaled by 100, so 200 - 1000 becomes gte 20000, lte
            // 100000.
            if (priceRangeSeekbar != null) {
                int maxPrice = priceRangeSeekbar.getSelectedMaxValue();
                int minPrice = priceRangeSeekbar.getSelectedMinValue();
                if(maxPrice != priceRangeSeekbar.getAbsoluteMaxValue() || minPrice != priceRangeSeekbar.getAbsoluteMinValue()) {
                    Map<String, Integer> price = new HashMap<>();
                    price.put("gte", minPrice * 100);
                    price.put("lte", maxPrice * 100);
                    maps.put("price_range", new JSONObject(price));
                }
            }
        }

        return new JSONObject(maps);

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = true;
        if (preference == colorPref) {
            Intent intent = new Intent(this, ColorFilterActivity.class);
            // Passes the type's color list as a JSON string. The picked position comes back in
            // onActivityResult.
            intent.putExtra(ColorFilterActivity.EXTRA_COLORS, JPath.parse(getSelectedItemTypeObject(), "colors", new JSONArray()).toString());
            startActivityForResult(intent, kRequestColor);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Position 0 is the show-all option and clears the color. Other positions index the same
        // color list, whose items may be plain names or objects with a name. Any other kind of
        // item leaves the color unchanged.
        if (requestCode == kRequestColor && resultCode == RESULT_OK && data != null) {
            JSONArray colorArray = JPath.parse(getSelectedItemTypeObject(), "colors", new JSONArray());
            int position = data.getIntExtra(ColorFilterActivity.EXTRA_PICKED_COLOR, 0);
            if (position == 0) {
                color = null;
            } else {
                Object colorObj = colorArray.opt(position - 1); // since position == 0 is the default filter option, we should use the original position-1
                if (colorObj instanceof String) {
                    color = (String) colorObj;
                } else if (colorObj instanceof JSONObject) {
                    color = ((JSONObject) colorObj).optString("name");
                }
            }

            colorPref.setSummary(color == null ? getString(R.string.show_all) : color);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        // getActionBar exists only from Honeycomb on, so older versions skip the setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setupActionBarHoneyComb();
        }

    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBarHoneyComb() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
