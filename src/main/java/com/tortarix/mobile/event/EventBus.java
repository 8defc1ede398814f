package com.tortarix.mobile.event;

/**
 * The application's event bus slot (Application keeps one; nothing posts to it yet).
 */
public class EventBus {
}
