/*
 * Exercises two method channels served once the main screen runs: apk_patch rebuilds a file from
 * the installed package and a patch of records, and apk_open hands a local package file to the
 * system installer. Failures are checked too: malformed or missing patches leave no output, a
 * missing argument gives an invalid-args error, and opening without install permission sends the
 * user to the setting that grants it.
 */
package com.common.internal.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.tornetra.miaosao.AppDriver;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.stubs.adconfig.AdConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkChannelsTest {
    private static final String PATCH = "com.zennerel/apk_patch";
    private static final String OPEN = "com.zennerel/apk_open";
    private AdConfigServer server;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        server = AppDriver.serve(AppDriver.config());
        main = AppDriver.startMain(AppDriver.launchAndAgree());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a channel argument map from alternating keys and values, e.g. args("a", "1") gives
     * {a=1}; it expects an even count.
     */
    private static Map<String, Object> args(String... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void applyPatchBuildsNewApkFromOldOneAndRejectsBadPatchOrMissingInputs() throws Exception {
        // The patch base is the installed package file itself, so its bytes give the expected
        // output.
        byte[] old = Files.readAllBytes(Path.of(main.getPackageCodePath()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(bytes);
        // Records as written here: 'C' with an 8-byte offset and a 4-byte length copies from the
        // old file, and 'A' with a 4-byte length and that many bytes appends them. This patch
        // copies old bytes 4 to 19 and then appends 7, 8, 9, giving 19 bytes.
        records.writeByte('C');
        records.writeLong(4);
        records.writeInt(16);
        records.writeByte('A');
        records.writeInt(3);
        records.write(new byte[] {7, 8, 9});
        File patch = new File(main.getCacheDir(), "app.patch");
        Files.write(patch.toPath(), bytes.toByteArray());
        // The output directory does not exist yet, so a successful apply has to create it.
        File out = new File(main.getCacheDir(), "out/new.apk");
        AppDriver.Reply reply = AppDriver.call(PATCH, "applyPatch",
                args("patchPath", patch.getPath(), "outputPath", out.getPath()));
        assertEquals("success", reply.kind);
        assertEquals(true, reply.value);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(old, 4, 16);
        expected.write(new byte[] {7, 8, 9});
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));

        // Malformed: a copy past the old file's end, a record cut short, an unknown record.
        for (byte[] bad : new byte[][] {
                ByteBuffer.allocate(13).put((byte) 'C').putLong(old.length - 2).putInt(4).array(),
                Arrays.copyOf(bytes.toByteArray(), bytes.size() - 1),
                {'X'}}) {
            // The first bad case is 13 bytes, 1 + 8 + 4, asking for 4 bytes at old.length - 2,
            // which runs 2 bytes past the end. Each case must reply false rather than error and
            // leave no partial output.
            Files.write(patch.toPath(), bad);
            File badOut = new File(main.getCacheDir(), "bad/new.apk");
            reply = AppDriver.call(PATCH, "applyPatch",
                    args("patchPath", patch.getPath(), "outputPath", badOut.getPath()));
            assertEquals(false, reply.value);
            assertFalse(badOut.exists());
        }

        File out2 = new File(main.getCacheDir(), "out2/new.apk");
        reply = AppDriver.call(PATCH, "applyPatch",
                args("patchPath", new File(main.getCacheDir(), "none.patch").getPath(), "outputPath", out2.getPath()));
        assertEquals(false, reply.value);
        // With the patch file missing, the apply fails before even creating the output's
        // directory.
        assertFalse(out2.getParentFile().exists());

        // Without outputPath the arguments are rejected as an error with code invalid-args, unlike
        // the false replies above.
        reply = AppDriver.call(PATCH, "applyPatch", args("patchPath", patch.getPath()));
        assertEquals("error", reply.kind);
        assertEquals("invalid-args", reply.value);
    }

    @Test
    public void openStartsInstallViewWithFileProviderUri() throws Exception {
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(main.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {0x50, 0x4b});
        AppDriver.Reply reply = AppDriver.call(OPEN, "open", args("localPath", apk.getPath()));
        assertEquals(true, reply.value);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A file in the cache directory is exposed through the app's file provider under the
        // apk_cache path, and the intent also grants read permission on it.
        assertEquals("content://com.tornetra.miaosao.apkinstall.provider/apk_cache/update.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openWithoutInstallPermissionAsksForItAndMissingFileOrPathFail() throws Exception {
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        File apk = new File(main.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {0x50, 0x4b});
        // Without install permission, open replies false and instead opens the unknown-sources
        // setting for this package.
        assertEquals(false, AppDriver.call(OPEN, "open", args("localPath", apk.getPath())).value);
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        assertEquals("package:com.tornetra.miaosao", asked.getData().toString());

        // Permission is granted again, so the next case fails on the missing file rather than on
        // permission.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        AppDriver.Reply missing = AppDriver.call(OPEN, "open",
                args("localPath", new File(main.getCacheDir(), "gone.apk").getPath()));
        assertEquals("success", missing.kind);
        assertEquals(false, missing.value);
        // No activity starts for a missing file, and with no localPath at all the call is an
        // invalid-args error.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("invalid-args", AppDriver.call(OPEN, "open", args()).value);
    }
}
