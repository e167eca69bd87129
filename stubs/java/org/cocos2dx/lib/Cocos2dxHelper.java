/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper, which can't be had here: only the members
 * the game's Java side calls. The writable path is the app's files folder, as on the engine.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

    private static String writablePath = "";

    public static void init(Context context) {
        writablePath = context.getFilesDir().getAbsolutePath();
    }

    public static String getCocos2dxWritablePath() {
        return writablePath;
    }
}
