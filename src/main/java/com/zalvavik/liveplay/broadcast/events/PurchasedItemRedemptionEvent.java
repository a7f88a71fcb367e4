/*
 * Announces that a purchased item was redeemed, identified only by its purchase id, as a local
 * broadcast Intent whose action and extra key are this class's name.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class PurchasedItemRedemptionEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private String purchaseId;

    public PurchasedItemRedemptionEvent(String purchaseId){
        this.purchaseId = purchaseId;
    }

    @Override
    public Intent getIntent() {
        String className = PurchasedItemRedemptionEvent.class.getName();
        Intent intent = new Intent(className);
        intent.putExtra(CLASS_NAME, className);
        // Stored under the class name, which the CLASS_NAME extra points to so LocalEventReceiver
        // can read it back.
        intent.putExtra(className, this);

        return intent;
    }


    /*****************
     * Getter/Setter *
     *****************/

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }
}
