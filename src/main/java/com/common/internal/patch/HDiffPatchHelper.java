/*
 * Applies an HDiffPatch patch through reflection. It first checks that the old APK and the patch
 * exist and creates the output directory. It then tries each class name in IMPL_CLASS for a static
 * patch or patchFile method that takes three String paths. The first such method found decides the
 * outcome. A missing class moves on to the next name, while any other failure returns false at
 * once.
 */
package com.common.internal.patch;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

/**
 * HDiffPatch 工具类。
 * <p>
 * 说明：不同项目的 HDiffPatch 实现类包名可能不同，这里采用反射方式
 * 兼容多个常见实现。找不到类时提示依赖缺失。
 */
public final class HDiffPatchHelper {

    private static final String TAG = "HDiffPatchHelper";

    /**
     * Tried in this order; the first class that loads and has a matching method is the one used.
     */
    private static final String[] IMPL_CLASS = new String[]{
            "hdiffpatch.HPatch",
            "com.github.sisong.HPatch",
            "cn.hpatch.HPatch"
    };

    private HDiffPatchHelper() {
    }

    /**
     * 使用 HDiffPatch 合成新 APK。
     *
     * @param oldApkPath  原 APK 路径
     * @param patchFilePath 补丁文件路径
     * @param outputApkPath 输出 APK 路径
     * @return true=成功，false=失败
     */
    public static boolean applyPatch(String oldApkPath, String patchFilePath, String outputApkPath) {
        // 基础校验：旧包与补丁文件必须存在。
        File oldFile = new File(oldApkPath);
        File patchFile = new File(patchFilePath);
        // Returns false before any reflection when either input file is missing.
        if (!oldFile.exists()) {
            Log.e(TAG, "旧 APK 文件不存在: " + oldApkPath);
            return false;
        }
        if (!patchFile.exists()) {
            Log.e(TAG, "补丁文件不存在: " + patchFilePath);
            return false;
        }

        // 打印关键路径与文件大小，便于排查。
        Log.d(TAG, "旧 APK: " + oldApkPath + " (" + oldFile.length() + " bytes)");
        Log.d(TAG, "补丁: " + patchFilePath + " (" + patchFile.length() + " bytes)");
        Log.d(TAG, "输出: " + outputApkPath);

        // 确保输出目录存在，否则算法无法写入。
        File outputFile = new File(outputApkPath);
        File parent = outputFile.getParentFile();
        // A failed mkdirs is an error only if the directory still does not exist; a path with no
        // parent skips this step.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "无法创建输出目录: " + parent.getAbsolutePath());
            return false;
        }

        // 逐个尝试不同实现类，找到可用的 patch 方法。
        for (String className : IMPL_CLASS) {
            try {
                Class<?> clazz = Class.forName(className);
                // A class that loads but has neither method name is skipped like a missing class,
                // and the loop tries the next name.
                Method method = findPatchMethod(clazz);
                if (method != null) {
                    // The null receiver means only static methods work; an instance method throws
                    // and lands in the Throwable branch, which returns false.
                    Object result = method.invoke(null, oldApkPath, patchFilePath, outputApkPath);
                    if (result instanceof Boolean) {
                        return (Boolean) result;
                    }
                    // 返回整数时 0 表示成功，非 0 表示失败。
                    if (result instanceof Integer) {
                        // Integer results are read like exit codes, so 0 gives true and 3 gives
                        // false. Any other type, including the null returned for a void method,
                        // counts as success.
                        return (Integer) result == 0;
                    }
                    // 其他返回值（如 void）视为成功。
                    return true;
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "未找到 HDiffPatch 实现类: " + className);
            } catch (Throwable t) {
                Log.e(TAG, "HDiffPatch 执行失败", t);
                return false;
            }
        }

        // 走到这里表示当前依赖未带 HDiffPatch 原生实现。
        Log.e(TAG, "未找到可用的 HDiffPatch 实现，请检查 AAR/SO 依赖。");
        return false;
    }

    /**
     * 查找 patch 方法（兼容不同命名）。
     */
    private static Method findPatchMethod(Class<?> clazz) {
        try {
            // getMethod sees only public methods. patch is preferred, patchFile is tried only when
            // patch is absent, and null means neither exists.
            return clazz.getMethod("patch", String.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            try {
                return clazz.getMethod("patchFile", String.class, String.class, String.class);
            } catch (NoSuchMethodException ex) {
                return null;
            }
        }
    }
}
