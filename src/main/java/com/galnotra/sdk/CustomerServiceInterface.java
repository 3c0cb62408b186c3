package com.galnotra.sdk;

/**
 * Customer service page. Listener codes: 1 red point on, 2 red point off, 3 page shown,
 * 4 page closed.
 */
public interface CustomerServiceInterface {

    interface CustomerServiceListener {
        void onReceiveNotification(int code);
    }
}
