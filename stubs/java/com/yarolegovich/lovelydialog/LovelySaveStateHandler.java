package com.yarolegovich.lovelydialog;

/**
 * Replacement for the LovelyDialog library's state handler, which is not served here (a stand-in
 * written from its callers). The app only creates one and hands it to a dialog; it never saves or
 * restores a dialog's state, so this keeps nothing.
 */
public class LovelySaveStateHandler {
}
