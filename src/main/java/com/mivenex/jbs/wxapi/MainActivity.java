package com.mivenex.jbs.wxapi;

/** The "jbs" distribution's main activity, which SplashActivity starts by name. */
public class MainActivity extends com.mivenex.Activity.MainActivity {
}
