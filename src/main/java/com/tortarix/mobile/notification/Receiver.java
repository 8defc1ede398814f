package com.tortarix.mobile.notification;

/**
 * Receives notification (IM) messages for Application.
 */
public class Receiver {
}
