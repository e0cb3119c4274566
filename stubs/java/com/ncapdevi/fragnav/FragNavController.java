package com.ncapdevi.fragnav;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Replacement for FragNav's FragNavController (the library is not served), written from
 * MainActivity's calls: one fragment stack per tab, the top fragment of the current tab shown in
 * the container, the others detached.
 */
public class FragNavController {

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private int currentTab = -1;

    /** Each fragment of the list is the root of one tab, in tab order. */
    public FragNavController(FragmentManager fragmentManager, int containerId, List<Fragment> rootFragments) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        for (Fragment fragment : rootFragments) {
            Stack<Fragment> stack = new Stack<>();
            stack.push(fragment);
            stacks.add(stack);
        }
    }

    /** Shows the top fragment of the tab given in place of the current tab's. */
    public void switchTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentTab >= 0) {
            transaction.detach(getCurrentStack().peek());
        }
        currentTab = index;
        show(transaction, getCurrentStack().peek());
    }

    /** The current tab's stack, its root at the bottom. */
    public Stack<Fragment> getCurrentStack() {
        return stacks.get(currentTab);
    }

    /** Removes the current tab's top fragment and shows the one below it. */
    public void pop() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(getCurrentStack().pop());
        show(transaction, getCurrentStack().peek());
    }

    /** Removes every fragment of the current tab above its root and shows the root. */
    public void clearStack() {
        if (getCurrentStack().size() > 1) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            while (getCurrentStack().size() > 1) {
                transaction.remove(getCurrentStack().pop());
            }
            show(transaction, getCurrentStack().peek());
        }
    }

    private void show(FragmentTransaction transaction, Fragment fragment) {
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }
}
