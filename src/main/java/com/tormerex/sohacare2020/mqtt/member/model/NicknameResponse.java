/*
 * Body of a member push: the conversation and its new nickname in data.
 */
package com.tormerex.sohacare2020.mqtt.member.model;

public class NicknameResponse {
    public Data data;

    public static class Data {
        public String conversationID;
        public String nickName;
    }
}
