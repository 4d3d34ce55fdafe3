/*
 * Builds and caches the SDK session. A session holds an id kept in shared preferences with a
 * last-seen timestamp, plus the advertising id and, when the server must be told, device
 * identifiers. getSession reuses the cached session while it is fresh. Otherwise restoreSession
 * continues or replaces the stored session id and the advertising id is refreshed. A known device
 * with nothing new then goes straight to ready; anything else sends an AppStartRequest and waits
 * for its device id. Both methods lock the same monitor, so only one caller builds a session at a
 * time, and a failed start returns null and keeps no session in memory.
 */
package com.quaderia.sdk.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quaderia.sdk.internal.network.NetworkQueue;
import com.quaderia.sdk.internal.network.request.AppStartRequest;
import com.quaderia.sdk.internal.utils.DateUtils;
import com.quaderia.sdk.internal.utils.DeviceIdentity;
import com.quaderia.sdk.internal.utils.DeviceInfo;
import com.quaderia.sdk.internal.utils.RootUtils;
import com.quaderia.sdk.internal.utils.StringUtils;
import com.quaderia.sdk.internal.utils.advertising.PushSourceResolver;

import sdk.logging.Logger;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class SessionManager {
    /**
     * Shared SecureRandom that supplies the random bytes of new session ids.
     */
    private static final Random random = new SecureRandom();
    private SdkConfig session;
    /**
     * While true, a session older than 10 seconds is kept and re-stamped instead of rebuilt; a
     * missing session is built either way.
     */
    public boolean forceRefresh = false;

    public SessionManager() {
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final synchronized SdkConfig getSession() {
        long now = System.currentTimeMillis();
        // && binds tighter than ||, so this rebuilds when there is no session, or when the session
        // is stale and forceRefresh is false. Example: timestamp 1000 and now 12000 give 11000 <
        // 12000, so a rebuild; now 10500 keeps the session and only refreshes its timestamp.
        if(session == null || session.timestamp + 10000L < now && !forceRefresh) {
            session = restoreSession();
            String advertisingId = PushSourceResolver.getAdvertisingId(XplodeSdk.getContext());
            boolean limitAdTracking = PushSourceResolver.isLimitAdTrackingEnabled(XplodeSdk.getContext());
            // The resolver reports failures as sentinel strings; both sentinels clear the
            // advertising info, and only the IO error is logged.
            if(advertisingId.equals("ADVERTISING_ID_IO_ERROR")) {
                session.setAdvertisingInfo(null, false);
                Logger.info("Failed to fetch AdvertiserIdInfo.");
            } else if(!advertisingId.equals("ADVERTISING_ID_NOT_AVAILABLE")) {
                session.setAdvertisingInfo(advertisingId, limitAdTracking);
            } else {
                session.setAdvertisingInfo(null, false);
            }
            String currentId = session.advertisingId;
            String storedId = SettingsStore.getPreferences(XplodeSdk.getContext()).getString("idfa", null);
            // Only a non-empty current id counts as a change: stored "a1" with current "b2" is a
            // change and is saved as idfa, while a null current id leaves the stored value alone.
            boolean advertisingIdChanged = !TextUtils.isEmpty(currentId) && (TextUtils.isEmpty(storedId) || !currentId.equals(storedId));
            if(advertisingIdChanged) {
                android.content.SharedPreferences.Editor editor = SettingsStore.getPreferences(XplodeSdk.getContext()).edit();
                editor.putString("idfa", currentId);
                editor.apply();
            }
            boolean established;
            // A continued session with a known device id and an unchanged advertising id needs no app start request.
            if(!session.newSession && DeviceIdentity.getInstance().getId() != null && !advertisingIdChanged) {
                NetworkQueue.getInstance().markReady();
                established = true;
            } else {
                Date today = DateUtils.fromMillis(System.currentTimeMillis());
                Date windowEnd = DateUtils.createDate(Calendar.AUGUST, 1);
                Date windowStart = DateUtils.createDate(Calendar.JANUARY, 31);
                String macAddress;
                String deviceIdHash;
                // With restricted tracking, device identifiers are only collected between the two dates.
                if(PushSourceResolver.isTrackingRestricted(XplodeSdk.getContext()) && (!today.after(windowStart) || !today.before(windowEnd))) {
                    deviceIdHash = null;
                    macAddress = null;
                } else {
                    // Each identifier is looked up once and cached in the DeviceInfo singleton for
                    // later sessions.
                    DeviceInfo deviceInfo = DeviceInfo.getInstance();
                    Context context = XplodeSdk.getContext();
                    // An empty string marks a finished lookup that found nothing (no permission,
                    // no WifiManager or no connection info), so it is not retried; a null from
                    // getMacAddress leaves the field null and the lookup runs again next time.
                    if(deviceInfo.macAddress == null) {
                        if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if(wifiManager != null) {
                                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                if(connectionInfo != null) {
                                    deviceInfo.macAddress = connectionInfo.getMacAddress();
                                } else {
                                    deviceInfo.macAddress = "";
                                }
                            } else {
                                deviceInfo.macAddress = "";
                            }
                        } else {
                            deviceInfo.macAddress = "";
                        }
                    }
                    // Empty or whitespace-only values are sent as null.
                    macAddress = deviceInfo.macAddress != null && deviceInfo.macAddress.trim().length() != 0 ? deviceInfo.macAddress : null;
                    if(deviceInfo.deviceIdHash == null) {
                        deviceInfo.deviceIdHash = StringUtils.hash(Settings.Secure.getString(context.getContentResolver(),
                                "android_id") + Build.SERIAL);
                    }
                    deviceIdHash = deviceInfo.deviceIdHash;
                }
                // The cache hash from the last app start response goes back to the server with
                // this request.
                String cacheHash = SettingsStore.getPreferences(XplodeSdk.getContext()).getString("cache_hash", null);
                String sessionAdvertisingId = session.advertisingId;
                boolean sessionLimitAdTracking = session.limitAdTracking;
                String sessionId = session.sessionId;
                DeviceInfo rootInfo = DeviceInfo.getInstance();
                // Root status is computed once and cached in DeviceInfo. test-keys in the build
                // tags or a RootUtils indicator settles it as rooted; only otherwise is the su
                // check run, and any non-null output counts as rooted.
                if(rootInfo.jailbroken == null) {
                    String buildTags = Build.TAGS;
                    boolean rooted;
                    if(!(buildTags != null && buildTags.contains("test-keys")) && !RootUtils.checkRootIndicators()) {
                        rooted = RootUtils.ShellRunner.run(RootUtils.ShellRunner.Command.check_su_binary) != null;
                    } else {
                        rooted = true;
                    }
                    rootInfo.jailbroken = rooted;
                }
                boolean jailbroken = rootInfo.jailbroken;
                AppStartRequest appStartRequest = new AppStartRequest(sessionAdvertisingId, sessionLimitAdTracking, deviceIdHash, macAddress, sessionId,
                        jailbroken, cacheHash);
                NetworkQueue.getInstance().enqueue(appStartRequest);
                // Because getSession is synchronized, every other caller waits until this result
                // arrives; a null result is the failure case below.
                String deviceId = (String) appStartRequest.awaitResult();
                android.content.SharedPreferences.Editor editor = SettingsStore.getPreferences(XplodeSdk.getContext()).edit();
                // The server's cache hash and flush flag are saved even when no device id came
                // back; XplodeSdk.sessionAvailable reads cache_flush later, and commit writes both
                // values before the method continues.
                editor.putString("cache_hash", appStartRequest.cacheHash);
                editor.putBoolean("cache_flush", appStartRequest.cacheFlush);
                editor.commit();
                if(deviceId == null) {
                    Logger.info("Failed to establish valid session. IDID was null");
                    established = false;
                } else {
                    DeviceIdentity.getInstance().setId(deviceId);
                    established = true;
                }
            }
            if(!established) {
                // Clearing the field makes the next call start over with restoreSession.
                session = null;
                return null;
            }
        } else {
            // A fresh session only has its timestamp moved forward, both in memory and as lsts in
            // preferences.
            session.timestamp = System.currentTimeMillis();
            SettingsStore.getPreferences(XplodeSdk.getContext()).edit().putLong("lsts", session.timestamp).apply();
        }
        return session;
    }

    /**
     * Continues the stored session when its id exists and lsts is non-zero and within 10 seconds
     * of now in either direction. Otherwise it generates and stores a new id and flags the session
     * as new, which forces an app start request in getSession. Example: lsts 50000 and now 58000
     * continue the session; now 61000 starts a new one. lsts is set to now in both cases.
     */
    private synchronized SdkConfig restoreSession() {
        boolean valid = true;
        session = null;
        SharedPreferences sharedpreferences = SettingsStore.getPreferences(XplodeSdk.getContext());
        long lastTimestamp = sharedpreferences.getLong("lsts", 0L);
        String lastSessionId = sharedpreferences.getString("lsid", null);
        long now = System.currentTimeMillis();
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("lsts", now);
        SdkConfig sdksession;
        if(lastSessionId == null || lastTimestamp == 0L || Math.abs(now - lastTimestamp) > 10000L) {
            valid = false;
        }
        if(valid) {
            sdksession = new SdkConfig(lastSessionId, false);
        } else {
            Logger.info(String.format("Previous session time %d expired, starting new session...", lastTimestamp));
            lastSessionId = generateSessionId();
            sdksession = new SdkConfig(lastSessionId, true);
            editor.putString("lsid", sdksession.sessionId);
        }
        editor.apply();
        return sdksession;
    }

    /**
     * Builds a 16-byte id: the first 8 bytes are the start of the MD5 digest of the current time
     * in milliseconds, the last 8 are random, and the whole buffer is hex-encoded.
     */
    private static String generateSessionId() {
        ByteBuffer bytebuffer = ByteBuffer.allocate(16);
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            bytebuffer.putLong(System.currentTimeMillis());
            messagedigest.update(bytebuffer.array(), 0, 8);
            // Rewinding lets the digest bytes overwrite the raw timestamp written by putLong,
            // which leaves the position at 8 for the random half.
            bytebuffer.rewind();
            bytebuffer.put(messagedigest.digest(), 0, 8);
        }
        catch(NoSuchAlgorithmException e) {
            // If MD5 is missing, getInstance throws before putLong runs, so the position is still
            // 0 and 8 random bytes fill the first half instead.
            bytebuffer.put(randomBytes());
        }
        bytebuffer.put(randomBytes());
        String sessionId = StringUtils.toHex(bytebuffer.array());
        Logger.info("Generated new session ID: " + sessionId);
        return sessionId;
    }

    private static byte[] randomBytes() {
        byte bytes[] = new byte[8];
        random.nextBytes(bytes);
        return bytes;
    }
}
