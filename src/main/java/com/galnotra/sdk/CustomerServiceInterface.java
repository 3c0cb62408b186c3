package com.galnotra.sdk;

/**
 * Customer service page. Listener codes: 1 red point on, 2 red point off, 3 page shown,
 * 4 page closed.
 */
public interface CustomerServiceInterface {

    void setCustomerServiceDebug(boolean debug);

    void setUpCustomerService(String appId, CustomerServiceListener listener);

    void showCustomerServicePage(String param);

    interface CustomerServiceListener {
        void onReceiveNotification(int code);
    }
}
