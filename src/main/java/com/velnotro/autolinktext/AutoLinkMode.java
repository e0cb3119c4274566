package com.velnotro.autolinktext;

/**
 * The kinds of link that AutoLinkOnClickListener reports.
 */
public enum AutoLinkMode {
    MODE_URL, MODE_PHONE, MODE_EMAIL
}
