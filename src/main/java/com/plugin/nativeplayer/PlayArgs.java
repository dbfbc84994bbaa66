/*
 * Holds the arguments of a play request as a mutable bean carrying Tauri's InvokeArg annotation,
 * which marks it for filling from an invoke call's arguments. Each property is a private field
 * with a getter and setter and no other logic, so values are stored exactly as given, without
 * range or format checks. String setters reject null through Intrinsics.checkNotNullParameter,
 * which throws, so string properties are never null. Most strings default to empty and the
 * subtitle style strings to named presets; number properties default to zero and flags to false.
 */
package com.plugin.nativeplayer;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PlayArgs {

    /**
     * Empty by default; the setter accepts any non-null string, including empty or malformed ones.
     */
    private String url = "";
    public final String getUrl() {
        return this.url;
    }
    public final void setUrl(String value) {
        // A null argument throws here, before the field is assigned, so url keeps its previous
        // value; every other string setter works the same way.
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.url = value;
    }

    private String engine = "";
    public final String getEngine() {
        return this.engine;
    }
    public final void setEngine(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.engine = value;
    }

    private String title = "";
    public final String getTitle() {
        return this.title;
    }
    public final void setTitle(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.title = value;
    }

    private String meta = "";
    public final String getMeta() {
        return this.meta;
    }
    public final void setMeta(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.meta = value;
    }

    private String logo = "";
    public final String getLogo() {
        return this.logo;
    }
    public final void setLogo(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.logo = value;
    }

    /**
     * Defaults to 0; the unit is not fixed here and negative values are accepted.
     */
    private long position;
    public final long getPosition() {
        return this.position;
    }
    public final void setPosition(long value) {
        this.position = value;
    }

    private boolean live;
    public final boolean getLive() {
        return this.live;
    }
    public final void setLive(boolean value) {
        this.live = value;
    }

    /**
     * Kept as one raw string; nothing here parses it or relates it to epIndex.
     */
    private String episodes = "";
    public final String getEpisodes() {
        return this.episodes;
    }
    public final void setEpisodes(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.episodes = value;
    }

    /**
     * Defaults to 0; nothing checks it against the entries in episodes.
     */
    private long epIndex;
    public final long getEpIndex() {
        return this.epIndex;
    }
    public final void setEpIndex(long value) {
        this.epIndex = value;
    }

    /**
     * Raw string like episodes, paired with chIndex in the same unchecked way.
     */
    private String channels = "";
    public final String getChannels() {
        return this.channels;
    }
    public final void setChannels(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.channels = value;
    }

    private long chIndex;
    public final long getChIndex() {
        return this.chIndex;
    }
    public final void setChIndex(long value) {
        this.chIndex = value;
    }

    /**
     * introStart and introEnd both default to 0.0, and no check keeps start before end.
     */
    private double introStart;
    public final double getIntroStart() {
        return this.introStart;
    }
    public final void setIntroStart(double value) {
        this.introStart = value;
    }

    private double introEnd;
    public final double getIntroEnd() {
        return this.introEnd;
    }
    public final void setIntroEnd(double value) {
        this.introEnd = value;
    }

    /**
     * Defaults to 0.0; its sign and unit are left to the caller.
     */
    private double creditsFromEnd;
    public final double getCreditsFromEnd() {
        return this.creditsFromEnd;
    }
    public final void setCreditsFromEnd(double value) {
        this.creditsFromEnd = value;
    }

    /**
     * skipIntro and skipAuto both default to false.
     */
    private boolean skipIntro;
    public final boolean getSkipIntro() {
        return this.skipIntro;
    }
    public final void setSkipIntro(boolean value) {
        this.skipIntro = value;
    }

    private boolean skipAuto;
    public final boolean getSkipAuto() {
        return this.skipAuto;
    }
    public final void setSkipAuto(boolean value) {
        this.skipAuto = value;
    }

    private String audioLang = "";
    public final String getAudioLang() {
        return this.audioLang;
    }
    public final void setAudioLang(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.audioLang = value;
    }

    private String subLang = "";
    public final String getSubLang() {
        return this.subLang;
    }
    public final void setSubLang(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.subLang = value;
    }

    /**
     * Subtitle style strings start from presets m, white, semi, shadow and bottom; any other
     * string is stored unchanged.
     */
    private String subSize = "m";
    public final String getSubSize() {
        return this.subSize;
    }
    public final void setSubSize(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.subSize = value;
    }

    private String subColor = "white";
    public final String getSubColor() {
        return this.subColor;
    }
    public final void setSubColor(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.subColor = value;
    }

    private String subBg = "semi";
    public final String getSubBg() {
        return this.subBg;
    }
    public final void setSubBg(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.subBg = value;
    }

    /**
     * The only boolean among the subtitle settings, false by default.
     */
    private boolean subBold;
    public final boolean getSubBold() {
        return this.subBold;
    }
    public final void setSubBold(boolean value) {
        this.subBold = value;
    }

    private String subEdge = "shadow";
    public final String getSubEdge() {
        return this.subEdge;
    }
    public final void setSubEdge(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.subEdge = value;
    }

    private String subPos = "bottom";
    public final String getSubPos() {
        return this.subPos;
    }
    public final void setSubPos(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.subPos = value;
    }

    /**
     * Empty by default, like session below, and stored as given.
     */
    private String authToken = "";
    public final String getAuthToken() {
        return this.authToken;
    }
    public final void setAuthToken(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.authToken = value;
    }

    private String session = "";
    public final String getSession() {
        return this.session;
    }
    public final void setSession(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.session = value;
    }

    /**
     * Long defaulting to 0, with no upper or lower limit applied.
     */
    private long capSec;
    public final long getCapSec() {
        return this.capSec;
    }
    public final void setCapSec(long value) {
        this.capSec = value;
    }
}
