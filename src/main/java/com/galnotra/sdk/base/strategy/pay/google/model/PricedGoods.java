package com.galnotra.sdk.base.strategy.pay.google.model;

import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;

/**
 * Price fields shared by one-time goods and subscription phases, with the currency symbol the SDK
 * derives from the formatted price.
 */
public class PricedGoods extends Goods {
    private String formattedPrice;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String sdkConvertSymbol;
    private String sdkConvertCurrencyCodeWithSymbol;

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSdkConvertSymbol() {
        return sdkConvertSymbol;
    }

    /** The currency symbol of the formatted price, e.g. "US$" for "US$0.99". */
    public void setSdkConvertSymbol() {
        this.sdkConvertSymbol = TextUtils.isEmpty(formattedPrice) ? "" : GooglePayUtils.getPriceTag(formattedPrice).trim();
    }

    /** The currency code followed by the symbol, e.g. "USD US$"; just the code without a symbol. */
    public void setSdkConvertCurrencyCodeWithSymbol() {
        String code = priceCurrencyCode == null ? "" : priceCurrencyCode;
        this.sdkConvertCurrencyCodeWithSymbol = TextUtils.isEmpty(sdkConvertSymbol) ? code : code + " " + sdkConvertSymbol;
    }
}
