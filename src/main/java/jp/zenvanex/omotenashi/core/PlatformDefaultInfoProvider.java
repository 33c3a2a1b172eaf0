/*
 * Reports the version of the FCM messaging library by reading the "version" key from a
 * firebase-messaging.properties resource, found through the class loader that loaded
 * FirebaseMessaging. Each failure path (no class loader, no resource, a read error, a missing key)
 * logs an error and returns an empty string. Callers therefore always get a non-null value and
 * must treat an empty string as "unknown".
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * プラットホーム情報の取得機能を提供
 */
public class PlatformDefaultInfoProvider implements PlatformInfoProvider {

    /**
     * FCM ライブラリのバージョン情報を取得する。
     * FirebaseMessaging に同梱されている firebase-messaging.properties の version から取得する。
     * 取得できない場合は空文字列を返す。
     *
     * @param context 実行コンテキスト
     * @return バージョン番号文字列
     */
    @Override
    @NonNull
    public String getFcmVersion(@NonNull Context context) {

        ClassLoader classLoader = FirebaseMessaging.class.getClassLoader();
        if (classLoader == null) {
            OmoteLog.e("ClassLoader not found.");
            return "";
        }

        Properties myProperties = new Properties();
        // Try-with-resources closes the stream on every path, including the early return when the
        // resource is absent.
        try (InputStream input = classLoader.getResourceAsStream("firebase-messaging.properties")) {
            if (input == null) {
                OmoteLog.e("Property file not found.");
                return "";
            }

            // load a properties file
            myProperties.load(input);
        } catch (IOException e) {
            OmoteLog.e("Property file load exception.");
            OmoteLog.printStackTrace(e);
            return "";
        }

        String version = myProperties.getProperty("version");
        if (version == null) {
            OmoteLog.e("no version info in Property file");
            return "";
        } else {
            return version;
        }
    }
}
