/*
 * Keeps the user's invite code in SharedPreferences so it survives restarts. generateInviteCode
 * makes a new 8-character code of uppercase letters and digits, saves it and answers it on the
 * main thread.
 */
package com.zennerel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

/**
 * 邀请码：本地保存（SP {@code invite_prefs#invite_code}），激励广告以其作为 userId。
 */
public final class InviteCodeHelper {

    private static final String SP_NAME = "invite_prefs";
    private static final String KEY_INVITE_CODE = "invite_code";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onResult(String code);
    }

    private InviteCodeHelper() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** The saved code, or "" when none has been saved. */
    public static String getInviteCode(Context ctx) {
        String code = prefs(ctx).getString(KEY_INVITE_CODE, "");
        return code != null ? code : "";
    }

    public static boolean hasInviteCode(Context ctx) {
        return !getInviteCode(ctx).isEmpty();
    }

    public static void saveInviteCode(Context ctx, String code) {
        prefs(ctx).edit().putString(KEY_INVITE_CODE, code).apply();
    }

    /** Replaces any saved code with a new one; the callback runs on the main thread. */
    public static void generateInviteCode(Context ctx, Callback callback) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        final String code = sb.toString();
        saveInviteCode(ctx, code);
        if (callback != null) {
            MAIN_HANDLER.post(() -> callback.onResult(code));
        }
    }
}
