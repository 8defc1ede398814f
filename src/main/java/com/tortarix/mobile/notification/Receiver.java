package com.tortarix.mobile.notification;

/**
 * The notification receiver slot Application keeps (never registered by the app).
 */
public class Receiver {
}
