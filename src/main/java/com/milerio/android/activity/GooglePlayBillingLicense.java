/*
 * Lists in-app products for purchase and turns a tap into a license acquisition. onCreate fills a
 * ProductAdapter with one placeholder Product per SKU. A worker thread then queries the product
 * details and posts result codes to the static messageHandler, which refreshes the list or shows
 * an error dialog while the activity is resumed. A purchase uses request code 9999.
 * onActivityResult records the outcome in pendingResult, and onResume, which Android calls
 * afterwards, either revalidates the license or shows the failure. onPause releases the legacy
 * license unless an acquisition is still running.
 */
package com.milerio.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.LegacyLicense;
import com.milerio.android.license.LicenseInfo;
import com.milerio.license.LicenseValidator;

import java.util.HashMap;

/**
 * Activity allowing the user to acquire a license via in-app billing. This implementation of
 * {@link AbstractLicenseAcquisition} displays a list of the available products; clicking a product starts its
 * acquisition.
 */
public class GooglePlayBillingLicense extends AbstractLicenseAcquisition implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener
{
    // PRIVATE FIELDS
    static final Handler messageHandler = new Handler()
    {
        // msg.obj carries the activity that posted the message. msg.what is 1 when the details
        // query returned, 2 when it threw, and 3 when no legacy license was available.
        @Override
        public void handleMessage(Message msg)
        {
            GooglePlayBillingLicense activity = (GooglePlayBillingLicense) msg.obj;
            // Messages that arrive before the first resume or while the activity is paused are
            // dropped. The progress bar then stays visible and no dialog opens.
            if (activity.resumed)
            {
                switch (msg.what)
                {
                    case 1:
                        ((ProductAdapter) activity.productList.getAdapter()).notifyDataSetChanged();
                        activity.showProgress(false);
                        break;
                    case 2:
                        activity.showDialog(DIALOG_ERROR_NETWORK);
                        break;
                    case 3:
                        activity.showDialog(DIALOG_ERROR_GP_UNAVAILABLE);
                        break;

                    default:
                        break;
                }
            }
        }
    };
    private ListView productList;
    /**
     * True between onResume and onPause; it gates messageHandler so dialogs and list updates only
     * reach a visible activity.
     */
    private boolean resumed;
    private LicenseInfo m_oLicenseInfo;
    /**
     * Holds the outcome of the last purchase flow; onActivityResult sets it and onResume consumes
     * and clears it. "ok" means revalidate, and any other text is shown as the failure message.
     */
    private String pendingResult;
    /**
     * Passed to showResult together with a failing pendingResult; it stays 0 unless the purchase
     * callback sets it to 2.
     */
    private int errorCode;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commons_billing_license);

        View iframe = super.findViewById(R.id.billing_license_form);
        View progressbar = super.findViewById(R.id.billing_license_acquisition);

        TApplication app = (TApplication) super.getApplication();
        ProductAdapter adapter = new ProductAdapter(this);

        productList = (ListView) super.findViewById(R.id.billling_license_products);
        productList.setOnItemClickListener(this);
        // The adapter is attached before queryProductDetails adds the placeholder rows, so each
        // SKU shows up at once with the SKU as its title.
        productList.setAdapter(adapter);

        m_oLicenseInfo = ((TApplication) super.getApplication()).getLicenseInfo();
        // getMoasLicense can return null when no open license exists and createLegacyLicense
        // supplies none; the worker thread then posts code 3.
        adapter.queryProductDetails(app.getProductSkus(null), m_oLicenseInfo.getMoasLicense());

        iframe.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);
        super.initialize(savedInstanceState, iframe, progressbar);
        // resumed becomes true only in onResume, so handler messages that arrive first are
        // ignored.
        resumed = false;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.android.activity.AbstractLicenseAcquisition#onResume()
     */
    @Override
    protected void onResume()
    {
        resumed = true;
        super.onResume();
        // Android delivers the purchase result before resuming the activity, so it is processed
        // here. On "ok" the license info revalidates and reports to the base class's
        // licenseCallback; otherwise the stored message is shown with the current status.
        if (pendingResult != null)
        {
            if ("ok".equals(pendingResult))
            {
                m_oLicenseInfo.setValidationCallback(licenseCallback);
                m_oLicenseInfo.startValidation();
            } else
            {
                showResult(m_oLicenseInfo.getStatus(), errorCode, pendingResult, null);
            }
        }
        pendingResult = null;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.android.activity.AbstractLicenseAcquisition#onPause()
     */
    @Override
    protected void onPause()
    {
        resumed = false;
        super.onPause();
        // The legacy license stays open during an acquisition because the purchase result is
        // routed back to it in onActivityResult. Otherwise it is released, and getMoasLicense asks
        // createLegacyLicense for a replacement once it is closed.
        if (super.isAcquiring() == false)
        {
            LegacyLicense oLicense = m_oLicenseInfo.getMoasLicense();
            if (oLicense != null)
            {
                oLicense.release();
            }
        }
    }

    /** Used to show a dialog when no internet connection is available for the acquisition. */
    protected final static int DIALOG_ERROR_NETWORK = 2;

    /** Used to show a dialog when the Google Play service is not supported. */
    protected final static int DIALOG_ERROR_GP_UNAVAILABLE = 3;


    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.android.activity.AbstractLicenseAcquisition#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        TApplication app = (TApplication) super.getApplication();
        Dialog oDialog;

        switch (id)
        {
            case DIALOG_ERROR_NETWORK:
                // Neither dialog can be cancelled, so the OK button is the only way out; its
                // listener is this activity, whose onClick finishes it.
                oDialog = new AlertDialog.Builder(this) //
                        .setTitle(app.getAppTitle()) //
                        .setIcon(android.R.drawable.ic_dialog_alert) //
                        .setCancelable(false) //
                        .setMessage(R.string.commons_error_no_internet) //
                        .setPositiveButton(android.R.string.ok, this) //
                        .create();
                break;
            case DIALOG_ERROR_GP_UNAVAILABLE:
                oDialog = new AlertDialog.Builder(this) //
                        .setTitle(app.getAppTitle()) //
                        .setIcon(android.R.drawable.ic_dialog_alert) //
                        .setCancelable(false) //
                        .setMessage(R.string.commons_billing_license_msg_unsupported_google_play_service) //
                        .setPositiveButton(android.R.string.ok, this) //
                        .create();
                break;
            default:
                oDialog = super.onCreateDialog(id);
                break;
        }
        return oDialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Every dialog that registers this activity as its button listener ends the screen, so
        // both the network error and the service error close it.
        finish();
    }

    /**
     * Receives the queried product details and stores them into the matching products.
     */
    private static class ProductDetailsListener implements com.android.vending.billing.a.a_2
    {
        private HashMap<String, Product> products;


        /**
         * Creates the listener
         * 
         * @param products
         *          the product map
         */
        ProductDetailsListener(HashMap<String, Product> products)
        {
            this.products = products;
        }


        /**
         * Updates only the product whose SKU was requested; details for any other SKU are ignored.
         */
        @Override
        public void a(String sSku, String sTitle, String sDescription, String sPriceText)
        {
            Product oProduct = this.products.get(sSku);
            if (oProduct != null)
            {
                // STRIP OFF THE TEXT IN PARENTHESES APPENDED TO THE ITEM NAME
                int iIndex = sTitle.indexOf('(');
                // Cuts the title at the first '(' unless the title starts with it. For "Pro
                // Upgrade (My App)" the index is 12, so the title becomes "Pro Upgrade " and keeps
                // its trailing space.
                oProduct.title = iIndex > 0 ? sTitle.substring(0, iIndex) : sTitle;

                // UPDATE DESCRITPION AND PRICE
                oProduct.description = sDescription;
                oProduct.price = sPriceText;
            }
        }
    }

    /** The {@link ProductAdapter} used to display the products */
    private class ProductAdapter extends ArrayAdapter<Product>
    {
        /**
         * Creates a new ProductAdapter with the given context
         * 
         * @param context
         *          the context
         */
        ProductAdapter(Context context)
        {
            super(context, R.layout.commons_billing_license_product, R.id.commons_billing_license_product_name);
        }


        /**
         * Adds a product for each given SKU and queries the item details for them in a background thread.
         * 
         * @param skuArray
         *          the requested SKUs
         * @param moasLicense
         *          the license used to query the details
         */
        void queryProductDetails(final String[] skuArray, final LegacyLicense moasLicense)
        {
            // Maps each SKU to its row so the details listener can find the row. A SKU repeated in
            // skuArray adds two rows, but only the last one stays in the map and receives details.
            HashMap<String, Product> queriedSku = new HashMap<String, Product>();
            for (String sSku : skuArray)
            {
                Product oProduct = new Product(sSku);
                queriedSku.put(sSku, oProduct);
                super.add(oProduct);
            }

            final com.android.vending.billing.a.a_2 listener = new ProductDetailsListener(queriedSku);
            // The query runs off the UI thread; its outcome reaches the UI only through
            // messageHandler.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (moasLicense == null)
                    {
                        messageHandler.obtainMessage(3, GooglePlayBillingLicense.this).sendToTarget();
                    } else
                    {
                        try
                        {
                            moasLicense.queryItemDetails(skuArray, listener);
                            // Code 1 is sent only after queryItemDetails returns, so the list
                            // refreshes once for all products.
                            messageHandler.obtainMessage(1, GooglePlayBillingLicense.this).sendToTarget();
                        } catch (Throwable error)
                        {
                            // Any Throwable, including runtime errors, is reported as code 2 and
                            // shows the no-internet dialog.
                            TApplication.logError("Error while querying item detail: " + error);
                            messageHandler.obtainMessage(2, GooglePlayBillingLicense.this).sendToTarget();
                        }
                    }
                }
            }, "Items detail query").start();
        }


        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View itemView, ViewGroup itemParent)
        {
            View view = super.getView(position, itemView, itemParent);
            // ArrayAdapter has already put the item's toString into the name field; the setText
            // calls below overwrite it and reset all three fields on recycled rows.
            Product product = super.getItem(position);

            ((TextView) view.findViewById(R.id.commons_billing_license_product_name)).setText(product.title);
            ((TextView) view.findViewById(R.id.commons_billing_license_product_price)).setText(product.price);
            ((TextView) view.findViewById(R.id.commons_billing_license_product_descr)).setText(product.description);
            return view;
        }
    }

    /** An in-app Item detail. */
    private class Product
    {
        private String sku;
        private String title;
        private String description;
        private String price;


        /**
         * Creates a product detail
         * 
         * @param sku
         *          the product's sku
         */
        public Product(String sku)
        {
            this.sku = sku;
            // The SKU serves as the title until details arrive, and the empty price and
            // description keep the text fields blank instead of null.
            this.title = sku;
            this.description = "";
            this.price = "";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
     * long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        validateLicense(((Product) this.productList.getAdapter().getItem(position)).sku);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.android.activity.AbstractLicenseAcquisition#startAcquisition(com.milerio.android.license.LicenseInfo,
     * java.lang.String, com.milerio.license.LicenseValidator.ValidationCallback)
     */
    @Override
    protected boolean startAcquisition(LicenseInfo oLicenseInfo, String sItem, LicenseValidator.ValidationCallback oCallback)
    {
        // onActivityResult matches request code 9999 to hand the purchase result back to the
        // legacy license.
        return oLicenseInfo.getMoasLicense().purchase(sItem, this, 9999, oCallback);
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 9999:
                // Success is assumed first. If the validation callback below runs, it replaces
                // "ok" with its message and sets errorCode to 2, so onResume shows that message
                // instead of revalidating.
                this.pendingResult = "ok";
                m_oLicenseInfo.getMoasLicense().handleActivityResult(resultCode, data, new LicenseValidator.ValidationCallback()
                {
                    @Override
                    public void onValidation(LicenseValidator<?> oLicense, String message, Throwable error)
                    {
                        errorCode = 2;
                        pendingResult = message;
                    }
                });
                break;
            default:
                break;
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.android.activity.AbstractLicenseAcquisition#getResultMessage(int, int, java.lang.String,
     * java.lang.Throwable)
     */
    @Override
    protected String getResultMessage(int iState, int iErrorCode, String sMessage, Throwable oError)
    {
        // Code 0 replaces the caller's message with the success string. Any other code is logged
        // with its cause, and the message is returned unchanged.
        if (iErrorCode == 0)
        {
            sMessage = getString(R.string.commons_billing_license_msg_success);
        } else
        {
            logger.info("License validation failed: " + sMessage, oError);
        }
        return sMessage;
    }
}
