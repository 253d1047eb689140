/*
 * Plain holder for one statistic row in string form (timestamp, event name, user id, event id),
 * built by DlStatic and handed to the DAO and HTTP helper.
 */
package com.seldalor.dlhm_statistic.bean;

public class StatisticBean {
    private String click_time;
    private String event_tag;
    private String user_id;
    /**
     * Starts as an empty string rather than null, while the other three fields stay null until
     * set.
     */
    private String event_id = "";

    /**
     * Accessor names differ from field names: getCreate_time returns click_time, getEvent returns
     * event_tag and getUser_name returns user_id, and the setters map the same way.
     */
    public String getCreate_time() {
        return click_time;
    }

    public String getEvent() {
        return event_tag;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getUser_name() {
        return user_id;
    }

    public void setCreate_time(String create_time) {
        this.click_time = create_time;
    }

    public void setEvent(String event) {
        this.event_tag = event;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public void setUser_name(String user_name) {
        this.user_id = user_name;
    }

    @Override
    public String toString() {
        return "AnalysisEventBean{" +
                "create_time=" + click_time +
                ", event='" + event_tag + '\'' +
                ", user_name='" + user_id + '\'' +
                ", event_id='" + event_id + '\'' +
                '}';
    }
}
