package com.mivenex.Cmd;

/**
 * Pays a traffic-violation order through the payment app, as ActionPayCall.
 */
public class ActionPayWz extends ActionPayCall {
}
