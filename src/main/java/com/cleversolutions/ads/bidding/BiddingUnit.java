/*
 * Base for one bidder: subclasses implement bid() and initAgent(), and this class keeps the bid,
 * its expiry, the error text and the agent. It reports results to a BidRequestTask held through a
 * weak reference. A reply to processPOSTRequest is parsed in handlePOSTResponse into setBid.
 * Subclasses then call onRequestSuccess or onBidRequestFailed, and both of these notify the task.
 * The static device fields are shared by every unit and overwritten on each setListener call, so
 * setListener must come before bid() for a request body to carry fresh values.
 */
package com.cleversolutions.ads.bidding;

import android.content.Context;
import android.graphics.Point;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.internal.bidding.BidRequestTask;
import com.cleversolutions.internal.bidding.BiddingManager;
import com.cleversolutions.internal.bidding.NetworkHelper;
import com.cleversolutions.internal.mediation.AdRequestUnit;
import com.cleversolutions.internal.mediation.MediationListener;
import com.cleversolutions.internal.mediation.MediationLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.io.TextStreamsKt;

/**
 * One network in the auction. bid() fills bid (the price) and calls onRequestSuccess, or calls
 * onBidRequestFailed; the winner gets a win notice and then its agent loads (initAgent), losers
 * get loss notices.
 * The device fields are refreshed before each bid request.
 */
public abstract class BiddingUnit extends AdRequestUnit implements AdStatusHandler, MediationListener {
    /**
     * Shared by all units: the last setListener call sets them for every reader. deviceGEO starts
     * as an empty JSON object string.
     */
    public static String deviceUserAgent = "", ipV4 = "", deviceMake = "", deviceModel = "", osVersion = "",
            advertId = "", deviceGEO = "{}", appName = "", appVersion = "", appCategories = "", blockedAdCategories = "";
    /**
     * OpenRTB device type.
     */
    public static int deviceType = 1;
    /**
     * Age and gender of the user, a new object for each bid request.
     */
    public static JSONObject userTargeting = new JSONObject();

    /**
     * Ad type flag. getAdType maps it back to an AdType.
     */
    private final int type;
    private final MediationInfo data;
    private final boolean callBidFromIOThread;
    @Nullable
    private MediationAgent agent;
    @Nullable
    private BidResponse bid;
    /**
     * Stays empty until a subclass sets it. handlePOSTResponse passes it to the parser with the
     * reply.
     */
    private String auctionId = "";
    /**
     * When null, getDemandSource falls back to the network name.
     */
    @Nullable
    private String demandSource;
    /**
     * Starts at 1, the bid-price value of getPriceAccuracy, and is copied to each agent in
     * initAgent.
     */
    private int priceAccuracy = 1;
    /**
     * Survives resetBid, unlike getCpm, which drops to -1 once the bid is cleared.
     */
    private double lastPrice = 0.0;
    /**
     * 0 means no expiry is set.
     */
    private long expiresAt = 0L;
    private String error = "";
    /**
     * Weak, so this unit does not keep a finished request task alive. Every use checks get() for
     * null.
     */
    @Nullable
    private WeakReference<BidRequestTask> task;

    /**
     * @param type                flag of the ad type (AdType.toFlag)
     * @param callBidFromIOThread bid() makes its own HTTP request, so it is called on the IO thread
     */
    public BiddingUnit(int type, @NotNull MediationInfo data, boolean callBidFromIOThread) {
        this.type = type;
        this.data = data;
        this.callBidFromIOThread = callBidFromIOThread;
    }

    /**
     * @param testMode 1 for test ads
     * @param floor    lowest price to bid, e.g. "0.50"
     */
    public abstract void bid(@NotNull Context context, int testMode, @NotNull AdsSettings settings, @NotNull String floor);

    @NotNull
    public abstract MediationAgent initAgent();

    /**
     * Sends the bid's win notice, if it has one; the listener is always called back.
     */
    public void sendWinNotice(double price, @NotNull BiddingResponseListener listener) {
        // With no bid, or a bid without a win URL, no request is sent and the listener gets an
        // empty JSON object.
        String url = bid == null ? null : bid.createWinNoticeUrl(price);
        if (url == null) listener.onBidResponse(new JSONObject());
        else processGETRequest(url, listener);
    }

    /**
     * Drops the bid and sends its loss notice, if it has one.
     */
    public void sendLossNotice(int reason, double price) {
        // The URL is built before resetBid, because afterwards the bid is gone.
        String url = bid == null ? null : bid.createLossNoticeUrl(reason, price);
        resetBid();
        if (url != null) processGETRequest(url, null);
    }

    /**
     * Has an unexpired bid and is not ignored (status 8).
     */
    @Override
    public boolean isAdCached() {
        return bid != null && !isExpired() && getCurrStatus() != 8;
    }

    public void handlePOSTResponse(@NotNull JSONObject response) {
        // A null parse result clears the bid, while lastPrice keeps its old value.
        setBid(NetworkHelper.INSTANCE.parseBidResponse(response, auctionId));
    }

    public void overrideRequestProperty(@NotNull HttpURLConnection conn) {
        conn.setRequestProperty("Content-Type", "application/json");
    }

    public void onBidRequestFailed(@NotNull BiddingError error, @Nullable HttpURLConnection conn, long delayMs) {
        // The steps run in order: keep the message, drop the bid, report status 3 to the base
        // class, then tell the task.
        this.error = error.getMessage();
        resetBid();
        onRequestFailed(delayMs, 3);
        BidRequestTask listener = task == null ? null : task.get();
        if (listener != null) listener.onBidFailed(this, error);
    }

    public void onBidRequestFailed(@NotNull String message) {
        onBidRequestFailed(new BiddingError(message), null, -1L);
    }

    @Override
    public void onRequestSuccess() {
        super.onRequestSuccess();
        BidRequestTask listener = task == null ? null : task.get();
        if (listener != null) listener.onBidSuccess(this);
    }

    @Override
    public void onRequestTimeout() {
        // Read before super.onRequestTimeout runs. The task is told only when the timeout came
        // during bidding (status 1).
        boolean bidding = getCurrStatus() == 1;
        super.onRequestTimeout();
        BidRequestTask listener = task == null ? null : task.get();
        if (bidding && listener != null) listener.onBidFailed(this, new BiddingError("Timeout"));
    }

    /**
     * Late load of the agent of a unit whose load timed out.
     */
    @Override
    public void onLoaded(@NotNull MediationAgent agent) {
        // Calls the base success directly rather than this class's override, so the task is not
        // notified a second time.
        super.onRequestSuccess();
    }

    @Override
    public void onFailedToLoad(@NotNull MediationAgent agent) {
        // Ignores reports from an agent that is no longer this unit's agent.
        if (agent != this.agent) return;
        this.agent = null;
        resetBid();
    }

    /**
     * Posts body as JSON to url on this thread; the reply goes to handlePOSTResponse.
     */
    public void processPOSTRequest(@NotNull String url, @NotNull String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Ten-second connect and read timeouts.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            // The default sets the JSON content type, and subclasses can override this to set
            // other headers.
            overrideRequestProperty(conn);
            // Closing the stream here finishes writing the body before the response code is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Only 200 is parsed. 204 becomes "No bid", and any other code carries the error
            // stream text, for example "Error 500 <text>".
            if (code == 200) {
                handlePOSTResponse(new JSONObject(TextStreamsKt.readText(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))));
            } else {
                onBidRequestFailed(new BiddingError(code, code == 204 ? "No bid" : "Error " + code + " " + NetworkHelper.INSTANCE.readErrorStream(conn), null), conn, -1L);
            }
        } catch (Throwable e) {
            // Any throwable, including a JSON parse error or one thrown by handlePOSTResponse,
            // becomes a failure with its toString text.
            onBidRequestFailed(new BiddingError(e.toString()), null, -1L);
        } finally {
            // The connection is released on every path.
            if (conn != null) conn.disconnect();
        }
    }

    public void processGETRequest(@NotNull String url, @Nullable BiddingResponseListener listener) {
        NetworkHelper.INSTANCE.sendWinLossRequest(url, listener, getNetwork());
    }

    @NotNull
    public String getNetworkOperatorName(@NotNull Context context) {
        return NetworkHelper.INSTANCE.getCarrierName(context);
    }

    public int getNetworkConnectId(@NotNull Context context) {
        return NetworkHelper.INSTANCE.getNetworkClass(context);
    }

    @NotNull
    public Point getScreenSizePxl(@NotNull Context context) {
        return NetworkHelper.INSTANCE.getScreenSize(context);
    }

    public int isExternalStorageAllowed(@NotNull Context context) {
        return NetworkHelper.INSTANCE.checkExternalStoragePermission(context);
    }

    @NotNull
    public String createAuctionId(int length) {
        return NetworkHelper.INSTANCE.generateRandomString(length);
    }

    public static double findNetworkECPM(@NotNull String net, int type) {
        return NetworkHelper.INSTANCE.getEcpm(net, type);
    }

    /**
     * Set by the bid request before bid(); hears the unit's result.
     */
    public void setListener(@NotNull WeakReference<BidRequestTask> task) {
        // Also refreshes every static device field from NetworkHelper.
        this.task = task;
        NetworkHelper helper = NetworkHelper.INSTANCE;
        deviceUserAgent = helper.getUserAgent();
        ipV4 = helper.getUserIP();
        deviceType = helper.getScreenType();
        deviceMake = helper.getBrand();
        deviceModel = helper.getModel();
        osVersion = helper.getOsVersion();
        advertId = helper.getAdvertisingId();
        deviceGEO = helper.getLocationData().toString();
        appName = helper.getAppName();
        appVersion = helper.getAppVersion();
        appCategories = helper.getAppCategories();
        blockedAdCategories = helper.getBlockedAdCategories();
        // A new JSON object from the helper replaces the previous one.
        userTargeting = helper.getTargetingJson();
    }

    /**
     * Binds the agent to this unit's line at the bid price.
     */
    public void initAgent(@NotNull MediationAgent agent, @Nullable MediationLogger logger) {
        // The agent is priced at the current bid's cpm, so this must run while the bid is set.
        // With no bid it gets -1.
        agent.initManager(getAdType(), logger, getCpm(), data);
        agent.setPriceAccuracy(priceAccuracy);
        // Only a BiddingManager logger can bind the size.
        if (logger instanceof BiddingManager) ((BiddingManager) logger).bindSize(agent);
    }

    /**
     * For units whose bid is an ad load: the agent becomes this unit's agent and reports to it.
     */
    public void initAgentOnBidRequest(@NotNull MediationAgent agent) {
        this.agent = agent;
        // Makes this unit the load listener, so onLoaded and onFailedToLoad come back here.
        agent.setLoadListener(this);
        BidRequestTask listener = task == null ? null : task.get();
        // With no live task, the agent is initialized with a null logger.
        initAgent(agent, listener == null ? null : listener.getManager());
    }

    public boolean isExpired() {
        // Never expired while expiresAt is 0. Otherwise it turns true once the wall clock passes
        // expiresAt.
        return expiresAt > 0L && System.currentTimeMillis() > expiresAt;
    }

    /**
     * The loaded ad expires in an hour.
     */
    public void setExpiredDelay() {
        // 3600000 ms is 60 × 60 × 1000, one hour from now.
        expiresAt = System.currentTimeMillis() + 3600000L;
    }

    public void resetBid() {
        bid = null;
        expiresAt = 0L;
    }

    public int getType() {
        return type;
    }

    @NotNull
    public MediationInfo getData() {
        return data;
    }

    public boolean getCallBidFromIOThread() {
        return callBidFromIOThread;
    }

    @Nullable
    public MediationAgent getAgent() {
        return agent;
    }

    public void setAgent(@Nullable MediationAgent agent) {
        this.agent = agent;
    }

    @Nullable
    public BidResponse getBid() {
        return bid;
    }

    public void setBid(@Nullable BidResponse bid) {
        this.bid = bid;
        // A null bid leaves lastPrice unchanged.
        if (bid != null) lastPrice = bid.getPrice();
    }

    @NotNull
    public String getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(@NotNull String auctionId) {
        this.auctionId = auctionId;
    }

    @Nullable
    public String getAdMarkup() {
        // Null with no bid, and an empty string when the bid has no adm.
        return bid == null ? null : bid.getAdm();
    }

    @NotNull
    public String getDemandSource() {
        return demandSource != null ? demandSource : getNetwork();
    }

    public void setDemandSource(@NotNull String demandSource) {
        this.demandSource = demandSource;
    }

    /**
     * Price of the last bid; orders the units.
     */
    public double getLastPrice() {
        return lastPrice;
    }

    @Override
    public String getNetwork() {
        return data.getNet();
    }

    @Override
    public String getIdentifier() {
        return data.getIdentifier();
    }

    @Override
    public AdType getAdType() {
        // 0 matches None's flag, and a combined value such as 3 matches nothing and also ends at
        // None.
        for (AdType value : AdType.values()) if (value.toFlag() == type) return value;
        return AdType.None;
    }

    /**
     * Price of the current bid, -1 without one.
     */
    @Override
    public double getCpm() {
        return bid == null ? -1.0 : bid.getPrice();
    }

    @Override
    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public String getVersionInfo() {
        // Empty until an agent is attached.
        return agent == null ? "" : agent.getVersionInfo();
    }
}
