package com.quaderia.sdk;

/**
 * Reasons why a promotion present call could fail.
 *
 */
public enum PromotionPresentFailedReason {
    /**
     * This reason will be provided when there is no available promotion and there is also no network error to justify.
     */
    NO_PROMOTION,
    /**
     * This reason will be provided when there is no available promotion and there is a network error to justify.
     */
    NETWORK_ERROR,
    /**
     * This reason will be provided when the promotion breakpoint provided does not comply with the naming convention.
     */
    INVALID_CHARACTERS,
    /**
     * This reason will be provided when there already exists a promotion visible on screen.
     */
    ALREADY_VISIBLE,
    /**
     * This reason will be provided when the most viable promotion cannot be shown docked.
     */
    NOT_DOCKABLE
}
