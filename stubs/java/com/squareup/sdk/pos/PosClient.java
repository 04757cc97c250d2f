// Replacement for the Square Point of Sale SDK (no registry serves it), written from the app's
// calls: it builds the intent that asks the Point of Sale app to charge, reads that app's answer
// back, and opens the app's store page. The Point of Sale app itself, a payment service, is not
// here: nothing answers a charge as paid.
package com.squareup.sdk.pos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PosClient {
  public static final String POINT_OF_SALE_PACKAGE = "com.squareup";
  public static final String ACTION_CHARGE = POINT_OF_SALE_PACKAGE + ".action.CHARGE";
  public static final String EXTRA_APPLICATION_ID = "applicationId";
  public static final String EXTRA_AMOUNT = "amount";
  public static final String EXTRA_CURRENCY_CODE = "currencyCode";
  public static final String EXTRA_NOTE = "note";
  public static final String EXTRA_TENDER_TYPES = "tenderTypes";
  public static final String EXTRA_AUTO_RETURN_MILLIS = "autoReturnMillis";
  public static final String EXTRA_CLIENT_TRANSACTION_ID = "clientTransactionId";
  public static final String EXTRA_SERVER_TRANSACTION_ID = "serverTransactionId";
  public static final String EXTRA_ERROR_CODE = "errorCode";
  public static final String EXTRA_ERROR_DESCRIPTION = "errorDescription";

  private final Context context;
  private final String applicationId;

  PosClient(Context context, String applicationId) {
    this.context = context;
    this.applicationId = applicationId;
  }

  public Intent createChargeIntent(ChargeRequest request) {
    String[] tenderTypes = new String[request.tenderTypes.size()];
    int i = 0;
    for (ChargeRequest.TenderType tenderType : request.tenderTypes) {
      tenderTypes[i++] = tenderType.name();
    }
    return new Intent(ACTION_CHARGE)
        .setPackage(POINT_OF_SALE_PACKAGE)
        .putExtra(EXTRA_APPLICATION_ID, applicationId)
        .putExtra(EXTRA_AMOUNT, request.totalAmount)
        .putExtra(EXTRA_CURRENCY_CODE, request.currencyCode.name())
        .putExtra(EXTRA_NOTE, request.note)
        .putExtra(EXTRA_TENDER_TYPES, tenderTypes)
        .putExtra(EXTRA_AUTO_RETURN_MILLIS, request.autoReturnMillis);
  }

  public ChargeRequest.Success parseChargeSuccess(Intent data) {
    return new ChargeRequest.Success(data.getStringExtra(EXTRA_CLIENT_TRANSACTION_ID),
        data.getStringExtra(EXTRA_SERVER_TRANSACTION_ID));
  }

  public ChargeRequest.Error parseChargeError(Intent data) {
    return new ChargeRequest.Error(ChargeRequest.ErrorCode.valueOf(data.getStringExtra(EXTRA_ERROR_CODE)),
        data.getStringExtra(EXTRA_ERROR_DESCRIPTION));
  }

  public void openPointOfSalePlayStoreListing() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POINT_OF_SALE_PACKAGE));
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
