package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.permission.AskPermissionManager;
import com.milerio.android.permission.Permission;
import com.milerio.android.res.R;
import com.milerio.android.util.FileUtils;
import com.milerio.android.util.HtmlUtils;
import com.milerio.android.util.NetworkUtils;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.Purchase;
import com.milerio.android.vending.billing.PurchaseItem;

import java.util.EnumSet;
import java.util.List;

/**
 * Activity to show in-app purchase details and options
 * 
 */
public class IabListActivity extends IabListActivity_Base implements ActivationKeyDialog.ActivationListener {

    ////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE

    private String statusMessage;

    private boolean hasSubscriptions;

    private MenuItemHolder menuItems;

    // Views

    private SpannableStringBuilder headerText;

    private LinearLayout ownedLayout;
    private LinearLayout freeLayout;

    ////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDE

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // fill view: the purchases activity
        setContentView(R.layout.activity_iab_list);

        menuItems = new MenuItemHolder();

        // Header text bar
        this.headerText = buildHeaderText();

        TApplication eContext = (TApplication) getApplication();

        // are subscriptions available?
        final boolean fHasSubscriptions = !eContext.getBillingHelper().getSubsSkus().isEmpty();
        if (fHasSubscriptions) {
            this.setTitle(R.string.iabSubscriptionTitle);
            this.statusMessage = this.getString(R.string.iabSubscriptionHeader);
            this.hasSubscriptions = true;
        } else {
            this.setTitle(R.string.iabTitle);
            String sPlayString = this.getString(R.string.iabOpenInPlay);
            this.statusMessage = this.getString(R.string.iabPurchaseLink, sPlayString);
            this.hasSubscriptions = false;
        }

        // this call to 'super' will cause our custom implementation of 'onCreateLoader()' to be invoked
        super.onCreate(savedInstanceState);

        // get any activation key dialog recreated by the OS (e.g. upon orientation change);
        // its listener isn't restored automatically, so we need to apply it again
        ActivationKeyDialog dialog = ActivationKeyDialog.findIn(this);
        if (dialog != null) {
            dialog.setListener(this);
        }

    }

    /** {@inheritDoc}
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // check if we need permissions
        if (BillingEnvironment.getInstance().hasLicenseMode()) {
            EnumSet<Permission> ePerms = EnumSet.noneOf(Permission.class);

            // if we have to add a license key manually we need permission to read the HW Id
            if (((TApplication) this.getApplicationContext()).hasManualLicense()) {
                ePerms.add(Permission.READ_PHONE_STATE);
            }

            // external storage access
            if (FileUtils.isLegacyStorage()) {
                ePerms.add(Permission.WRITE_EXTERNAL_STORAGE);
            }

            // ask for permissions if we have a non empty set
            if (!ePerms.isEmpty()) {
                AskPermissionManager.getInstance(this, 0, IabListActivity.class).checkPermissionsAndShowDialog(ePerms);
            }
        }

    }

    /**
     * Override loader construction to use an instance bound class
     * 
     */
    @Override
    public Loader<List<PurchaseItem>> onCreateLoader(int id, Bundle args) {
        return new ItemListLoader(this);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected void bindViews() {

        // Main Layouts
        contentLayout = (RelativeLayout) findViewById(R.id.p_content);
        purchasedLayout = (RelativeLayout) findViewById(R.id.p_notice);

        // Link to google play
        linkText = (TextView) findViewById(R.id.p_top_layout_lnk);

        // Summary text
        summaryText = (TextView) findViewById(R.id.p_summary_text);

        // Get layouts for enabled text messages
        ownedLayout = (LinearLayout) findViewById(R.id.p_ok_layout);
        freeLayout = (LinearLayout) findViewById(R.id.p_free_layout);

        // primary button: manage subscriptions
        primaryButton = (Button) findViewById(R.id.p_primary_btn);
        primaryButton.setOnClickListener(IabListActivity.this::onSubscriptionsClicked);
        primaryButton.setVisibility(this.hasSubscriptions ? View.VISIBLE : View.GONE);

        // secondary button: currently used to refresh
        secondaryButton = (Button) findViewById(R.id.p_secondary_btn);
        secondaryButton.setOnClickListener(IabListActivity.this::onRefreshClicked);

        // Text views
        emptyText = (TextView) findViewById(R.id.p_list_empty_text);
        errorText = (TextView) findViewById(R.id.p_list_error_text);
        infoText = (TextView) findViewById(R.id.list_info_text);

        // List view
        ItemListAdapter listAdapter = new ItemListAdapter(IabListActivity.this);
        listView = (ListView) findViewById(R.id.p_list);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(listAdapter);
        this.setListAdapter(listAdapter);
    }

    private void onSubscriptionsClicked(View view) {
        // manage subscriptions Intent
        openSubscriptions();
    }

    private void onRefreshClicked(View view) {
        // re-check what the user purchased
        refreshAll();
    }

    @Override
    protected void updateList(boolean fRefresh) {

        boolean fEmpty = this.getBillingController().getItems().isEmpty();
        String sErrorMsg = this.getBillingController().getErrorMessage();

        // Empty text view
        emptyText.setVisibility(fEmpty ? View.VISIBLE : View.GONE);

        // Error text view
        errorText.setText(sErrorMsg);
        errorText.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);

        // Info text view
        infoText.setVisibility(View.GONE);

        if (fEmpty) {
            summaryText.setVisibility(View.GONE);

            // hide the "you have already bought" message
            ownedLayout.setVisibility(View.GONE);
            ownedLayout.setEnabled(false);

            // show the "not bought yet" message
            freeLayout.setVisibility(View.VISIBLE);
            freeLayout.setEnabled(true);

        } else {
            summaryText.setVisibility(View.VISIBLE);

            // show the "you have already bought" message
            ownedLayout.setVisibility(View.VISIBLE);
            ownedLayout.setEnabled(true);

            // hide the "not bought yet" message
            freeLayout.setVisibility(View.GONE);
            freeLayout.setEnabled(false);

        }

        // Update the list only if we really need to
        if (fRefresh) {
            getLoaderManager().restartLoader(0, null, this);
        }

    }

    @Override
    protected void updateViews(boolean fRefresh) {

        // update the status text
        showMessage(this.statusMessage);

        // set summary text
        summaryText.setText(this.headerText);

        if (this.getBillingController().isPurchased() && !this.busy) {

            // hide the content
            contentLayout.setVisibility(View.GONE);

            // show the purchased notice
            purchasedLayout.setVisibility(View.VISIBLE);

        } else {

            // show the content
            contentLayout.setVisibility(View.VISIBLE);

            // hide the purchased notice
            purchasedLayout.setVisibility(View.GONE);

        }

        // refresh the list
        updateList(fRefresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 110: request code used when picking a license file
        if (requestCode == 110) {
            TApplication eContext = (TApplication) getApplication();
            eContext.handleIntentData(data);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Implement ActivationListener interface

    /** 
     * {@inheritDoc}
     */
    @Override
    public void onKeyEntered(String sKey) {

        // activation key dialog notified us that the user confirmed the activation key
        // check if this is a valid code
        if (!BillingEnvironment.getInstance().isLicensedSku(sKey)) {
            // The given Activation Code is not valid
            Toast.makeText(this.getApplicationContext(), R.string.licInvalidPrivateCode, Toast.LENGTH_LONG).show();
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Create and Use the options menu

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_iab_list, menu);

        // bind interesting menu items
        this.bindMenuItems(menu, this.menuItems);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // get the application settings
        TApplication eContext = (TApplication) getApplication();

        // purchase item visibility
        boolean fEnabled = eContext.isPurchaseEnabled() || eContext.isActivationEnabled();
        this.menuItems.purchaseItem.setVisible(fEnabled);

        // activation item visibility
        fEnabled = eContext.isActivationEnabled();
        this.menuItems.activateItem.setVisible(fEnabled);

        return super.onPrepareOptionsMenu(menu);
    }

    private void bindMenuItems(Menu menu, MenuItemHolder refItems) {
        refItems.purchaseItem = menu.findItem(R.id.menu_purchase);
        refItems.activateItem = menu.findItem(R.id.menu_activate_add);
    }

    /**
     * Use the current context menu information to make a selection
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // which menu item was pressed?
        final int eResourceId = item.getItemId();

        // menu item to select a file
        if (eResourceId == R.id.menu_purchase) {
            this.pickLicenseFile();
        }

        // menu item to add activation key
        if (eResourceId == R.id.menu_activate_add) {
            this.showActivationKeyDialog();
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Help routines

    /**
     * Let the application pick a license file
     * 
     */
    private void pickLicenseFile() {

        TApplication eContext = (TApplication) getApplication();
        eContext.pickFile(this, 110);

    }

    /**
     * Shows ActivationKeyDialog to add an activation key
     * 
     */
    private void showActivationKeyDialog() {

        // check network connectivity
        if (!NetworkUtils.isWifiOrMobileConnected(this.getApplicationContext())) {
            // no connection
            Toast.makeText(this.getApplicationContext(), R.string.licInternetConnection_AndroidM, Toast.LENGTH_SHORT).show();
        }

        else {

            // find other Activation Key Dialog fragments
            if (ActivationKeyDialog.findIn(this) == null) {
                // create and show dialog
                ActivationKeyDialog dialog = ActivationKeyDialog.newInstance();
                dialog.setListener(this);
                dialog.showIn(this);
            }

        }

    }

    /**
     * Show a message
     * 
     * @param sMessage Message to show
     */
    protected void showMessage(String sMessage) {

        // show or hide depending on message content
        if (TextUtils.isEmpty(sMessage)) {
            linkText.setVisibility(View.INVISIBLE);
        } else {
            linkText.setVisibility(View.VISIBLE);
            linkText.setText(HtmlUtils.fromHtml(sMessage));
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Refresh the purchase information
     * 
     */
    private void refreshAll() {

        // check network connectivity
        if (!NetworkUtils.isWifiOrMobileConnected(this.getApplicationContext())) {
            // no connection
            Toast.makeText(this.getApplicationContext(), R.string.licInternetConnection_AndroidM, Toast.LENGTH_SHORT).show();
        }

        // now refresh anyway
        refresh(true);
    }

    /**
     * Open the Play Store to manage subscriptions
     * 
     */
    private void openSubscriptions() {

        log.info("manageSubscriptions()");

        String pkgName = getPackageName(); // My own app pkg name
        String sku = null;

        Purchase selectedPurchase = this.getBillingController().getSelectedPurchase();

        if (selectedPurchase != null) {
            sku = selectedPurchase.getBaseSku();
        }

        String url;
        if (TextUtils.isEmpty(sku)) {
            url = "https://play.google.com/store/account/subscriptions"; // Go to list of subscriptions
        } else {
            url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, pkgName); // Show this subscription details
        }

        try {

            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the styled summary text.
     * 
     * @return The styled SpannedString
     */
    private SpannableStringBuilder buildHeaderText() {

        String text = this.getString(R.string.iabSubscriptionStatusMessage);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // enlarge
        RelativeSizeSpan size = new RelativeSizeSpan(1.7f);

        // color
        ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.price_to_pay));

        // bold
        StyleSpan bold = new StyleSpan(Typeface.BOLD);

        // apply to all the text
        spannable.setSpan(size, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(color, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(bold, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spannable;

    }

    /**
     * Helper class to minimize the need for operations related to menu item
     * 
     */
    private static class MenuItemHolder {
        MenuItem purchaseItem;
        MenuItem activateItem;
    }
}
