/*
 * Plain mutable holder of many named text values plus two flags, each with exactly one getter and
 * one setter. It does no parsing, validation, defaulting or cross-field checking: each setter
 * stores what it is given and each getter hands it back unchanged. The class has only the implicit
 * no-argument constructor, so a new instance keeps every field at its Java default until setters
 * fill it.
 */
package com.alvatia.library.pojo;

public class RawModel {

    /**
     * String fields start null, so any getter here can return null and callers comparing or
     * parsing a value must guard for that first.
     */
    private String caller_id;
    private String msisdn;
    private String name;
    private String gender;
    private String email;
    private String profile_status;
    private String status_caller;
    private String serial_sim;
    private String ccode;
    private String caller_id_like;
    private String app_version;
    private String device_id;
    private String os;

    private String source;
    private String ref;
    private String video_like;
    private String status;
    private String type;
    private String lang;
    private String deal_id;
    /**
     * content_id and contentID further down are two separate fields; setting one leaves the other
     * unchanged, and nothing here copies a value between them.
     */
    private String content_id;
    private String referrer;
    private String otp;
    private String caller_id_target;
    private String id;
    /**
     * Kept as text with no enforced format, so any date comparison needs parsing by the caller.
     */
    private String last_updated;
    /**
     * Stored as a string; arithmetic on it needs an explicit parse, which fails on null or
     * non-numeric text.
     */
    private String ratio;
    private String deeplink;
    private String msisdn_sync;
    /**
     * Primitive boolean, so it reads false when never set and cannot express an unset state the
     * way the null string fields can.
     */
    private boolean showcase_finish;
    private String reg_id;
    private String profile;
    private String source_content;
    private String url;
    /**
     * Text rather than a number, so formatting and rounding stay whatever the setter received.
     */
    private String price;
    private String reward_id;
    private String action;
    /**
     * Distinct from content_id above; reading one never reflects a write to the other.
     */
    private String contentID;
    private String trx_id;
    private String product_purchased;
    /**
     * Like showcase_finish, defaults to false and has no null state.
     */
    private boolean canceled;
    private String period;
    private String id_alarm;
    private String label;
    /**
     * Year, month, date, hour and minute are separate strings with no range checks, and nothing
     * keeps them consistent with each other or with timeInMs.
     */
    private String year;
    private String month;
    private String date;
    private String hour;
    private String minute;
    /**
     * A millisecond count held as a string, not a long; Long.parseLong on it throws
     * NumberFormatException when it is null or not a plain integer, for example "1.5e3".
     */
    private String timeInMs;
    private String videostock;
    private String video_caller;
    private String filename;
    /**
     * Stored as text; how a repeat rule is encoded in it is left entirely to callers.
     */
    private String repeat;

    /**
     * Getters return the stored reference directly, with no null check or fallback value.
     */
    public String getCaller_id() {
        return caller_id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getProfile_status() {
        return profile_status;
    }

    public String getStatus_caller() {
        return status_caller;
    }

    public String getSerial_sim() {
        return serial_sim;
    }

    public String getCcode() {
        return ccode;
    }

    public String getCaller_id_like() {
        return caller_id_like;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getOs() {
        return os;
    }

    public String getSource() {
        return source;
    }

    public String getRef() {
        return ref;
    }

    public String getVideo_like() {
        return video_like;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getLang() {
        return lang;
    }

    public String getDeal_id() {
        return deal_id;
    }

    public String getContent_id() {
        return content_id;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getOtp() {
        return otp;
    }

    public String getCaller_id_target() {
        return caller_id_target;
    }

    public String getId() {
        return id;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public String getRatio() {
        return ratio;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getMsisdn_sync() {
        return msisdn_sync;
    }

    /**
     * Boolean getters use the is prefix and return false until the setter has stored true.
     */
    public boolean isShowcase_finish() {
        return showcase_finish;
    }

    public String getReg_id() {
        return reg_id;
    }

    public String getProfile() {
        return profile;
    }

    public String getSource_content() {
        return source_content;
    }

    public String getUrl() {
        return url;
    }

    public String getPrice() {
        return price;
    }

    public String getReward_id() {
        return reward_id;
    }

    public String getAction() {
        return action;
    }

    public String getContentID() {
        return contentID;
    }

    public String getTrx_id() {
        return trx_id;
    }

    public String getProduct_purchased() {
        return product_purchased;
    }

    /**
     * Reads false on a fresh instance, the same as an explicit setCanceled(false).
     */
    public boolean isCanceled() {
        return canceled;
    }

    public String getPeriod() {
        return period;
    }

    public String getId_alarm() {
        return id_alarm;
    }

    public String getLabel() {
        return label;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    /**
     * Returns the raw text, not a parsed time, so two calls can differ only if the setter ran in
     * between.
     */
    public String getTimeInMs() {
        return timeInMs;
    }

    public String getVideostock() {
        return videostock;
    }

    public String getVideo_caller() {
        return video_caller;
    }

    /**
     * Setters overwrite without validation; passing null to a string setter clears that value.
     */
    public void setVideo_caller(String video_caller) {
        this.video_caller = video_caller;
    }

    public void setCaller_id(String caller_id) {
        this.caller_id = caller_id;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfile_status(String profile_status) {
        this.profile_status = profile_status;
    }

    public void setStatus_caller(String status_caller) {
        this.status_caller = status_caller;
    }

    public void setSerial_sim(String serial_sim) {
        this.serial_sim = serial_sim;
    }

    public void setCcode(String ccode) {
        this.ccode = ccode;
    }

    public void setCaller_id_like(String caller_id_like) {
        this.caller_id_like = caller_id_like;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setVideo_like(String video_like) {
        this.video_like = video_like;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setDeal_id(String deal_id) {
        this.deal_id = deal_id;
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setCaller_id_target(String caller_id_target) {
        this.caller_id_target = caller_id_target;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    /**
     * Takes a primitive, so this flag cannot be cleared to null like the string fields.
     */
    public void setShowcase_finish(boolean showcase_finish) {
        this.showcase_finish = showcase_finish;
    }

    public void setReg_id(String reg_id) {
        this.reg_id = reg_id;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setSource_content(String source_content) {
        this.source_content = source_content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setReward_id(String reward_id) {
        this.reward_id = reward_id;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public void setTrx_id(String trx_id) {
        this.trx_id = trx_id;
    }

    public void setProduct_purchased(String product_purchased) {
        this.product_purchased = product_purchased;
    }

    /**
     * Overwrites the flag directly; there is no check against other fields such as status.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setId_alarm(String id_alarm) {
        this.id_alarm = id_alarm;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    /**
     * Accepts any text; nothing here confirms it is numeric or matches the separate date and time
     * fields.
     */
    public void setTimeInMs(String timeInMs) {
        this.timeInMs = timeInMs;
    }

    public void setVideostock(String videostock) {
        this.videostock = videostock;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public void setMsisdn_sync(String msisdn_sync) {
        this.msisdn_sync = msisdn_sync;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }
}
