// Replacement for the Square Point of Sale SDK (no registry serves it), written from the app's
// calls: the currencies a charge may be asked in. valueOf throws for any other name.
package com.squareup.sdk.pos;

public enum CurrencyCode {
  AUD, CAD, EUR, GBP, JPY, USD
}
