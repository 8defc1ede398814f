package com.tortarix.mobile.event;

/**
 * The bus that carries the application's events; Application holds one.
 */
public class EventBus {
}
