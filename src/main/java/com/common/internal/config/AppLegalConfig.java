/*
 * Holds the two fixed addresses of the privacy policy and user agreement pages; the private
 * constructor prevents instances.
 */
package com.common.internal.config;

/**
 * 隐私政策 / 用户协议线上地址
 */
public final class AppLegalConfig {

    public static final String PRIVACY_POLICY_URL = "https://legal.example/policy-miaosao.html";
    public static final String USER_AGREEMENT_URL = "https://legal.example/agreement-miaosao.html";

    private AppLegalConfig() {}
}
