// Replacement for the Square Point of Sale SDK (no registry serves it), written from the app's
// calls: a charge to ask the Point of Sale app for, and the answers it gives.
package com.squareup.sdk.pos;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Carries the builder's values unchecked; tenders default to all three types and autoReturnMillis
 * to 0.
 */
public final class ChargeRequest {
  public final int totalAmount;
  public final CurrencyCode currencyCode;
  public final String note;
  public final Set<TenderType> tenderTypes;
  public final long autoReturnMillis;

  private ChargeRequest(Builder builder) {
    totalAmount = builder.totalAmount;
    currencyCode = builder.currencyCode;
    note = builder.note;
    tenderTypes = builder.tenderTypes;
    autoReturnMillis = builder.autoReturnMillis;
  }

  public enum TenderType {
    CARD, CASH, OTHER
  }

  public enum ErrorCode {
    TRANSACTION_CANCELED, UNEXPECTED
  }

  public static final class Builder {
    private final int totalAmount;
    private final CurrencyCode currencyCode;
    private String note;
    private Set<TenderType> tenderTypes = EnumSet.allOf(TenderType.class);
    private long autoReturnMillis;

    public Builder(int totalAmount, CurrencyCode currencyCode) {
      this.totalAmount = totalAmount;
      this.currencyCode = currencyCode;
    }

    public Builder autoReturn(long timeout, TimeUnit unit) {
      autoReturnMillis = unit.toMillis(timeout);
      return this;
    }

    public Builder note(String note) {
      this.note = note;
      return this;
    }

    public Builder restrictTendersTo(TenderType... tenderTypes) {
      // An empty argument list makes EnumSet.copyOf throw IllegalArgumentException, since it
      // cannot tell the element type.
      this.tenderTypes = EnumSet.copyOf(Arrays.asList(tenderTypes));
      return this;
    }

    public ChargeRequest build() {
      return new ChargeRequest(this);
    }
  }

  public static final class Success {
    public final String clientTransactionId;
    public final String serverTransactionId;

    Success(String clientTransactionId, String serverTransactionId) {
      this.clientTransactionId = clientTransactionId;
      this.serverTransactionId = serverTransactionId;
    }

    @Override
    public String toString() {
      return "Success{clientTransactionId=" + clientTransactionId + ", serverTransactionId=" + serverTransactionId + "}";
    }
  }

  public static final class Error {
    public final ErrorCode code;
    public final String debugDescription;

    Error(ErrorCode code, String debugDescription) {
      this.code = code;
      this.debugDescription = debugDescription;
    }
  }
}
