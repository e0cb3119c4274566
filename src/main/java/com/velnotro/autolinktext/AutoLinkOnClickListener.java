package com.velnotro.autolinktext;

/**
 * One callback serves every link mode; implementations tell modes apart by autoLinkMode.
 */
public interface AutoLinkOnClickListener {

    /**
     * Listener interface which called whenever click event happens
     *
     * @param autoLinkMode specified mode by user to handle click event
     * @param matchedText  matching text for click event event
     */
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
