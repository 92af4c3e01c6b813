/*
 * Shows a paged product feed in a list. Rows come from a growing list of products, plus one
 * loading row while more pages may exist. onLoadMore asks the request handler for the next page,
 * starting at the count loaded so far. The shared callback adds each page and decides whether
 * paging goes on, then ends the load-more update if the view exists. onReset empties the list, so
 * the next load starts again at offset 0.
 */
package com.alvelio.viss.feed;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.product.view.ProductInfoView;

import java.util.List;

public class ProductFeedBaseAdapter extends FeedBaseAdapter {

    List<Product> products;
    boolean hasMoreProduct = true;

    Product.ProductListCallback callback = new Product.ProductListCallback() {
        @Override
        public void onComplete(List<Product> results, JSONResult rawResult, JSONRequest request) {
            if(results != null) {
                if(products == null) products = results;
                else products.addAll(results);

                // Once false, this stays false until onReset. With a limit of 60, a page of 45
                // ends paging; a full page of 60 keeps it going.
                hasMoreProduct = hasMoreProduct && results.size() == getFeedLoadLimit();

                // A max of -1 turns this check off. Otherwise loading stops once the products loaded
                // so far reach the max.
                if(getFeedLoadMax() != FEED_LOAD_MAX_UNLIMITED)
                    hasMoreProduct = hasMoreProduct && products.size() < getFeedLoadMax();

                // The callback can arrive before the view exists or after it is gone, so the list
                // view is only touched when it exists.
                if(isViewCreated()) {
                    loadMoreHelper.endUpdate(getListView());
                    if (!hasMoreProduct && products.size() == 0) { //force updated for empty page
                        notifyDataSetChanged();
                    }
                }
            }
            else {
                // A null result, as from a failed request, stops paging until the feed is reset.
                hasMoreProduct = false;
                if(isViewCreated())
                    loadMoreHelper.endUpdate(getListView());
            }
        }
    };

    public interface ProductFeedRequestHandler {
        public JSONRequest requestFeed(int offset, int limit, Product.ProductListCallback callback);
    }

    ProductFeedRequestHandler requestHandler = null;

    public ProductFeedBaseAdapter(Context context, LoaderManager loaderManager) {
        super(context, loaderManager);
    }

    @Override
    View getFeedViewTypeView(int position, View convertView, ViewGroup parent) {
        // Any recycled view that is not a ProductInfoView is replaced. The inventory spinner is
        // hidden and made unclickable only when a view is created, and reused views keep that
        // state.
        if(convertView == null || !(convertView instanceof ProductInfoView)) {
            convertView = new ProductInfoView(parent.getContext(), null);
            View btn = convertView.findViewById(R.id.SpinnerInventory);
            btn.setClickable(false);
            btn.setVisibility(View.INVISIBLE);
        }
        ProductInfoView view = (ProductInfoView) convertView;
        Product product = getItem(position);
        view.setProduct(product);
        return convertView;
    }

    public interface OnProductClickListener {
        public void onClick(List<Product> products, int position);
    }

    private OnProductClickListener clickListener;

    public void setOnProductClickListener(OnProductClickListener listener) {
        clickListener = listener;
    }

    @Override
    void onFeedItemClick(View view, int position) {
        if(clickListener != null)
            clickListener.onClick(products, position);
    }

    @Override
    public Product getItem(int position) {
        // Before the first page arrives this returns null; after that, the position must lie
        // within the list's size.
        return products == null ? null : products.get(position);
    }

    @Override
    public boolean isEmpty() {
        // A feed counts as empty only once the loading row is gone and no products were loaded.
        return !hasMoreProduct && (products == null || products.size() == 0);
    }

    @Override
    int getNumberOfFeedRow() {
        return products == null ? 0 : products.size();
    }

    @Override
    int getLoadingRowCount() {
        // While more products may exist, one extra row is shown for loading.
        return hasMoreProduct ? 1 : 0;
    }

    @Override
    public JSONRequest onLoadMore() {
        // The offset is the number of products loaded so far, so after two full pages the next
        // request starts at 120. With no handler set, nothing is requested and null is returned.
        return requestHandler != null ?
                requestHandler.requestFeed(
                        products == null ? 0 : products.size(),
                        getFeedLoadLimit(),
                        callback
                ) : null;
    }

    public void setRequestHandler(ProductFeedRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public int getFeedLoadLimit() {
        return 60;
    }

    @Override
    void onReset() {
        // Clearing both fields restores the first-load state: offset 0 and a loading row.
        products = null;
        hasMoreProduct = true;
    }
}
