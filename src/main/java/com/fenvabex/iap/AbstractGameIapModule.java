package com.fenvabex.iap;

import android.content.Intent;

/**
 * The game's purchase module: follows the main activity's lifecycle and takes the game's purchase
 * and unfinished-order requests.
 */
public abstract class AbstractGameIapModule {

    /**
     * The lifecycle hooks do nothing by default. Subclasses override only what they need.
     */
    public void onActivityCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroy() {
    }

    /**
     * The game asks to buy a product.
     */
    public void purchase(String productId) {
        // The game-facing methods delegate to protected hooks, so subclasses override the hooks
        // and leave these alone.
        doPurchase(productId);
    }

    /**
     * The game asks to re-deliver the orders that were paid but not delivered.
     */
    public void restoreUnFinishOrders() {
        checkUnFinishOrder();
    }

    protected void doPurchase(String productId) {
    }

    protected void checkUnFinishOrder() {
    }
}
