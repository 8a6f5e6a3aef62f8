package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Stand-in for the APICloud WeChat module (host program). Only its listener for messages from a
 * mini program is used; the host sets it when a script listens, else it stays null.
 */
public class UzWx {

    public static UZModuleContext miniToApp;
}
