package com.galnotra.sdk.base.strategy.pay.google.model;

import android.text.TextUtils;

import com.galnotra.sdk.base.strategy.pay.google.util.GooglePayUtils;

import java.io.Serializable;

/**
 * Price fields shared by one-time goods and subscription phases, with the currency symbol the SDK
 * derives from the formatted price.
 */
public class PricedGoods implements Serializable {
    private String productId;
    private String productType;
    private String formattedPrice;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String sdkConvertSymbol;
    private String sdkConvertCurrencyCodeWithSymbol;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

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

    public String getSdkConvertCurrencyCodeWithSymbol() {
        return sdkConvertCurrencyCodeWithSymbol;
    }

    /** The currency code followed by the symbol, e.g. "USD US$"; just the code without a symbol. */
    public void setSdkConvertCurrencyCodeWithSymbol() {
        String code = priceCurrencyCode == null ? "" : priceCurrencyCode;
        this.sdkConvertCurrencyCodeWithSymbol = TextUtils.isEmpty(sdkConvertSymbol) ? code : code + " " + sdkConvertSymbol;
    }
}
