package com.mivenex.Utils;

/** Callbacks that dialogs and actions hand each other. */
public class Callback {
    /** Told which button of an alert was pressed. */
    public static class Alert {
        public void execute(int which) {
        }
    }
}
